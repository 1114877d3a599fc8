/*
 * A boolean type that adds nothing to SpecType beyond its class.
 */
package type.parse.data;

import type.parse.SpecType;

/**
 * boolean or Boolean.
 */
public class SpecBoolean<T> extends SpecType<T> {

    public SpecBoolean(Class<T> representedClass) {
        super(representedClass);
    }
}
