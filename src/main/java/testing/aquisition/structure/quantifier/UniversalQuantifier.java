/*
 * Represents a quantifier node in the scope tree, carrying guard strings, a QuantifierType and a
 * sub-expression flag. Its bound variable is stored as an ordinary local declaration of the
 * inherited Scope. getParameter wraps that variable as a Parameter. Equality and hashing use only
 * the guard, the type and the flag, so two quantifiers over different variables or with different
 * postconditions compare equal.
 */
package testing.aquisition.structure.quantifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import testing.aquisition.structure.Scope;
import testing.generation.Parameter;

import type.parse.SpecType;

public class UniversalQuantifier extends Scope {

    private List<String> guard;
    private QuantifierType quantifierType;
    private boolean subExpression;
    /**
     * Passes a null id and type, so no variable is declared. The empty list becomes the
     * postconditions, and the guard is also an empty list.
     */
    public UniversalQuantifier(QuantifierType quantifierType) {
        this(quantifierType, null, null, new ArrayList<>());
    }

    public UniversalQuantifier(QuantifierType quantifierType, String id, SpecType type, List<String> postconditions) {
        this(quantifierType, id, type, new ArrayList<>(), postconditions);
    }

    public UniversalQuantifier(QuantifierType quantifierType, String id, SpecType type, List<String> guard,
                               List<String> postconditions) {
        super(postconditions);
        this.guard = guard;
        this.quantifierType = quantifierType;
        // With a null id nothing is declared and the scope starts with no bound variable.
        if(id != null) {
            addVariableDeclaration(id, type);
        }

    }

    public List<String> getGuard() {
        return guard;
    }

    public void setGuard(List<String> guard) {
        this.guard = guard;
    }

    public QuantifierType getQuantifierType() {
        return quantifierType;
    }

    public void setQuantifierType(QuantifierType quantifierType) {
        this.quantifierType = quantifierType;
    }

    /**
     * Returns null when nothing is declared. With several declarations, which one comes first
     * depends on HashMap iteration order.
     */
    public Parameter getParameter() {
        Iterator<String> iterator = getLocalScope().keySet().iterator();
        if(iterator.hasNext()) {
            String id = iterator.next();
            return new Parameter(id, getLocalScope().get(id));
        }
        return null;
    }

    public boolean isSubExpression() {
        return subExpression;
    }

    public void setSubExpression(boolean subExpression) {
        this.subExpression = subExpression;
    }

    /**
     * Ignores declarations, postconditions, nested scopes and parent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UniversalQuantifier)) return false;

        UniversalQuantifier that = (UniversalQuantifier) o;

        if (isSubExpression() != that.isSubExpression()) return false;
        if (getGuard() != null ? !getGuard().equals(that.getGuard()) : that.getGuard() != null) return false;
        return getQuantifierType() == that.getQuantifierType();
    }

    /**
     * Hashes the same three fields that equals compares, so objects that are equal always produce
     * the same hash.
     */
    @Override
    public int hashCode() {
        int result = getGuard() != null ? getGuard().hashCode() : 0;
        result = 31 * result + (getQuantifierType() != null ? getQuantifierType().hashCode() : 0);
        result = 31 * result + (isSubExpression() ? 1 : 0);
        return result;
    }
}
