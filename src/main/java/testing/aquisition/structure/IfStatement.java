/*
 * A Scope that holds an if statement: its guard as a string and a Scope for each of its then and
 * else branches. The constructor sets the guard and both branches, and each of them can be
 * replaced later through its setter.
 */
package testing.aquisition.structure;

public class IfStatement extends Scope {

    private String guard;
    private Scope thenConditions;
    private Scope elseConditions;
    /**
     * Not set by the constructor, so it is false until setSubExpression is called.
     */
    private boolean subExpression;


    public IfStatement(String guard, Scope thenConditions, Scope elseConditions) {
        this.guard = guard;
        this.thenConditions = thenConditions;
        this.elseConditions = elseConditions;
    }

    public String getGuard() {
        return guard;
    }

    public void setGuard(String guard) {
        this.guard = guard;
    }

    public Scope getThenConditions() {
        return thenConditions;
    }

    public void setThenConditions(Scope thenConditions) {
        this.thenConditions = thenConditions;
    }

    public Scope getElseConditions() {
        return elseConditions;
    }

    public void setElseConditions(Scope elseConditions) {
        this.elseConditions = elseConditions;
    }


    public boolean isSubExpression() {
        return subExpression;
    }

    public void setSubExpression(boolean subExpression) {
        this.subExpression = subExpression;
    }
}
