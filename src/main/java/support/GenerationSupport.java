package support;

import format.ClassNameFormat;

import java.util.concurrent.atomic.AtomicInteger;

import type.parse.SpecType;

public class GenerationSupport {

    private static final AtomicInteger quantifierId = new AtomicInteger();

    /**
     * @return a new id at each call
     */
    public static int getQuantifierId() {
        return quantifierId.incrementAndGet();
    }

    /**
     * @return the type as written in a test, a primitive boxed
     */
    public static String getObjectType(SpecType type) {
        if (type.getRepresentedClass().isPrimitive()) {
            return ClassNameFormat.getName(type.getObjectClass());
        }
        return ClassNameFormat.getName(type, true);
    }
}
