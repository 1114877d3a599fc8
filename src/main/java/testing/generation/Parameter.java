package testing.generation;

import type.parse.SpecType;

/**
 * A parameter of a specified method, or the variable of a quantifier.
 */
public class Parameter {

    private final String id;
    private final SpecType type;

    public Parameter(String id, SpecType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public SpecType getType() {
        return type;
    }

    public Class<?> getObjectClass() {
        return type.getObjectClass();
    }
}
