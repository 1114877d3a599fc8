/*
 * Models one node in a tree of nested scopes: each node holds its own variable declarations mapped
 * to SpecType, postcondition strings, exception strings, child scopes and a link to its parent.
 * Name lookups start at this scope and climb through parent links, so an inner declaration hides
 * an outer one with the same id. addNestedScope does not set the child's parent; callers must call
 * setParent as well, or lookups from the child will not see enclosing declarations. Subclasses
 * such as FuncTest, UniversalQuantifier and IfStatement are told apart with instanceof when
 * collecting parameters or nested nodes.
 */
package testing.aquisition.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.GenerationSupport;

import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.FuncTest;
import testing.generation.Parameter;

import type.parse.SpecType;

public class Scope {

    /**
     * Declarations made directly in this scope; redeclaring an id replaces its earlier type.
     */
    private Map<String, SpecType<?>> localScope;
    private List<String> postconditions;
    private List<Scope> nestedScopes;
    private List<String> exceptions;
    private int uniqueId;
    /**
     * Null for a root scope; it is set only through setParent.
     */
    private Scope parent;

    public Scope() {
        this(new ArrayList<>());
    }

    public Scope(List<String> postconditions) {
        this.postconditions = postconditions;
        nestedScopes = new ArrayList<>();
        exceptions = new ArrayList<>();
        localScope = new HashMap<>();
        // Read once from GenerationSupport at construction and never changed afterwards.
        uniqueId = GenerationSupport.getQuantifierId();
    }

    public List<Scope> getNestedScopes() {
        return nestedScopes;
    }

    public void addNestedScope(Scope scope) {
        if (scope != null) {
            nestedScopes.add(scope);
        }
    }

    /**
     * Returns the type from the nearest scope that declares id. For example, if x is declared in
     * both parent and child, the child's type is returned. containsKey is used so that a
     * declaration with a null type still stops the search. Returns null when no scope in the chain
     * declares the id.
     */
    public SpecType getParameterType(String id) {
        Scope tempParent = this;
        while (tempParent != null) {
            if (tempParent.localScope.containsKey(id)) {
                return tempParent.localScope.get(id);
            }
            tempParent = tempParent.parent;
        }
        return null;
    }

    /**
     * Collects the parameter ids of every FuncTest on the chain, including this scope itself,
     * innermost first.
     */
    public List<String> getMethodParameterIds() {
        List<String> parameterIds = new ArrayList<>();
        Scope tempParent = this;
        while (tempParent != null) {
            if (tempParent instanceof FuncTest) {
                for (Parameter parameter : ((FuncTest) tempParent).getParameters()) {
                    parameterIds.add(parameter.getId());
                }
            }
            tempParent = tempParent.parent;
        }
        return parameterIds;
    }

    /**
     * Returns the types from every scope on the chain, innermost first. Shadowed declarations are
     * included, so the same name can contribute more than one entry.
     */
    public Collection<SpecType<?>> getParameterTypes() {
        Collection<SpecType<?>> specTypes = new ArrayList<>();
        Scope tempParent = this;
        while (tempParent != null) {
            specTypes.addAll(tempParent.localScope.values());
            tempParent = tempParent.parent;
        }
        return specTypes;
    }

    public Map<String, SpecType<?>> getLocalScope() {
        return localScope;
    }

    public List<String> getPostconditions() {
        return postconditions;
    }

    public void setPostconditions(List<String> postconditions) {
        this.postconditions = postconditions;
    }

    public Scope getParent() {
        return parent;
    }

    public void setParent(Scope parent) {
        this.parent = parent;
    }

    public void addVariableDeclaration(String id, SpecType type) {
        if (id == null) {
            return;
        }
        localScope.put(id, type);
    }

    /**
     * Returns a shallow copy, so adding or removing keys in the result leaves localScope
     * unchanged.
     */
    public Map<String, SpecType> getVariableDeclarations() {
        HashMap<String, SpecType> copy = new HashMap<>();
        for (String key : localScope.keySet()) {
            copy.put(key, localScope.get(key));
        }
        return copy;
    }

    /**
     * The answer depends only on the nearest declaring scope. A quantifier variable that shadows a
     * method parameter therefore yields false.
     */
    public boolean isMethodParameter(String identifier) {
        Scope tempParent = this;
        while (tempParent != null) {
            if (tempParent.localScope.containsKey(identifier)) {
                return tempParent instanceof FuncTest;
            }
            tempParent = tempParent.parent;
        }
        return false;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Searches the given scope, not this one, in depth-first pre-order: each child comes before
     * its own descendants. The argument itself is never included in the result.
     */
    public List<UniversalQuantifier> getNestedQuantifiers(Scope scope) {
        List<UniversalQuantifier> quantifiers = new ArrayList<>();
        for (Scope nestedScope : scope.getNestedScopes()) {
            if (nestedScope instanceof UniversalQuantifier) {
                quantifiers.add((UniversalQuantifier) nestedScope);
            }
            quantifiers.addAll(getNestedQuantifiers(nestedScope));
        }
        return quantifiers;
    }

    /**
     * Uses the same depth-first pre-order walk as getNestedQuantifiers, collecting IfStatement
     * nodes instead.
     */
    public List<IfStatement> getNestedIfStatements(Scope scope) {
        List<IfStatement> ifStatements = new ArrayList<>();
        for (Scope nestedScope : scope.getNestedScopes()) {
            if (nestedScope instanceof IfStatement) {
                ifStatements.add((IfStatement) nestedScope);
            }
            ifStatements.addAll(getNestedIfStatements(nestedScope));
        }
        return ifStatements;
    }
}
