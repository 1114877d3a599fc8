package type.parse.data;

import type.parse.SpecType;

/**
 * A numeric primitive, its box, or char.
 */
public class SpecNumber<T> extends SpecType<T> {

    public SpecNumber(Class<T> representedClass) {
        super(representedClass);
    }
}
