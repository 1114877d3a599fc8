package type.parse;

import com.google.common.primitives.Primitives;

import format.ClassNameFormat;

/**
 * The type of a parameter, field, return value or quantifier variable.
 *
 * @param <T> the represented class
 */
public abstract class SpecType<T> {

    private final Class<T> representedClass;

    protected SpecType(Class<T> representedClass) {
        this.representedClass = representedClass;
    }

    /**
     * @return the class, e.g. int.class
     */
    public Class<T> getRepresentedClass() {
        return representedClass;
    }

    /**
     * @return the class, a primitive boxed, e.g. Integer.class
     */
    public Class<T> getObjectClass() {
        return Primitives.wrap(representedClass);
    }

    /**
     * @return the type as written in a test, e.g. int or java.util.ArrayList&lt;java.lang.String&gt;
     */
    @Override
    public String toString() {
        return ClassNameFormat.getName(this, true);
    }
}
