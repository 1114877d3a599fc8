package symbol.table.generator;

import java.util.List;

import testing.generation.Parameter;

import type.parse.SpecType;

/**
 * An entry of a class's function table: a method with its parameters and return type.
 */
public class Function {

    private List<Parameter> parameters;
    /**
     * Return type of the function; both fields are set after construction.
     */
    private SpecType type;

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public void setType(SpecType type) {
        this.type = type;
    }
}
