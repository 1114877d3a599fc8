/*
 * Formats types as they are written in Java source, generic arguments optional, and builds method
 * names mangled with their raw parameter types. Both mangling entry points, one from a reflected
 * Method and one from a name with Parameters, share a single routine.
 */
package format;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import testing.generation.Parameter;

import type.TypeUtility;
import type.parse.SpecType;
import type.parse.data.SpecObject;

/**
 * Names of types as written in Java source, and the mangled names of methods.
 */
public class ClassNameFormat {

    public static String getName(Class<?> clazz) {
        // The canonical name is null for local and anonymous classes, which then fall back to the
        // binary name; a nested class such as Map.Entry keeps its dotted form.
        return clazz.getCanonicalName() == null ? clazz.getName() : clazz.getCanonicalName();
    }

    public static String getName(SpecObject specObject) {
        return getName(specObject.getRepresentedClass());
    }

    public static String getName(SpecType<?> type, boolean withGenerics) {
        String name = getName(type.getRepresentedClass());
        if (withGenerics && type instanceof SpecObject && !((SpecObject<?>) type).getGenericParameters().isEmpty()) {
            List<SpecObject> generics = ((SpecObject<?>) type).getGenericParameters();
            // Generic arguments are formatted recursively, e.g. java.util.Map<java.lang.String,
            // java.util.List<java.lang.Integer>>.
            name += generics.stream().map(generic -> getName(generic, true)).collect(Collectors.joining(", ", "<", ">"));
        }
        return name;
    }

    /**
     * @return the name, then "_" and each parameter's raw type, e.g. setOption_int_java.lang.String
     */
    public static String getMangledName(Method method) {
        return mangle(method.getName(), Arrays.asList(method.getParameterTypes()));
    }

    public static String getMangledName(String name, List<Parameter> parameters) {
        return mangle(name, TypeUtility.getParameterClasses(parameters));
    }

    /**
     * A method without parameters keeps its bare name.
     */
    private static String mangle(String name, Iterable<? extends Class<?>> parameterClasses) {
        StringBuilder mangledName = new StringBuilder(name);
        for (Class<?> parameterClass : parameterClasses) {
            mangledName.append('_').append(getName(parameterClass));
        }
        return mangledName.toString();
    }
}
