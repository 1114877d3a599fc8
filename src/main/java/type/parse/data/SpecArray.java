/*
 * An array type that adds nothing to SpecType beyond its class.
 */
package type.parse.data;

import type.parse.SpecType;

/**
 * An array.
 */
public class SpecArray<T> extends SpecType<T> {

    public SpecArray(Class<T> representedClass) {
        super(representedClass);
    }
}
