/*
 * Pairs a class type with its generic arguments, each itself a SpecObject.
 */
package type.parse.data;

import java.util.List;

import type.parse.SpecType;

/**
 * A class or interface, with its generic arguments.
 */
public class SpecObject<T> extends SpecType<T> {

    /**
     * Held as passed in, one entry per type argument, e.g. String for ArrayList<String>.
     */
    private final List<SpecObject> genericParameters;

    public SpecObject(Class<T> representedClass, List<SpecObject> genericParameters) {
        super(representedClass);
        this.genericParameters = genericParameters;
    }

    public List<SpecObject> getGenericParameters() {
        return genericParameters;
    }
}
