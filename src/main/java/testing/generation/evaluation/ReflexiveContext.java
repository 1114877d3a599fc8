package testing.generation.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import symbol.table.generator.JavaSymbolTable;

import testing.aquisition.structure.Scope;

import type.parse.SpecType;

/**
 * Resolves the names of a condition: parameters, fields, quantifier variables, classes and static imports.
 */
public class ReflexiveContext {

    private final Class<?> clazz;
    private final Collection<String> imports;
    private final Collection<String> staticImports;
    private final Scope scope;

    public ReflexiveContext(Class<?> clazz, Collection<String> imports, Collection<String> staticImports, Scope scope) {
        this.clazz = clazz;
        this.imports = imports;
        this.staticImports = staticImports;
        this.scope = scope;
    }

    /**
     * @return the index of the method's parameter of that name, -1 when it names none or a quantifier variable
     *         hides it
     */
    public int getParameterIndex(String name) {
        return scope.isMethodParameter(name) ? scope.getMethodParameterIds().indexOf(name) : -1;
    }

    /**
     * @return the type of the field of the class or a superclass, or null
     */
    public SpecType getFieldType(String name) {
        return new JavaSymbolTable().getFieldType(clazz, name);
    }

    /**
     * @return whether the class or a superclass has a method of that name
     */
    public boolean hasMethod(String name) {
        for (Class<?> superclass = clazz; superclass != null; superclass = superclass.getSuperclass()) {
            if (Arrays.stream(superclass.getDeclaredMethods()).anyMatch(method -> method.getName().equals(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the class of that name: qualified, of java.lang, imported or of the same package; or null
     */
    public Class<?> getClass(String name) {
        List<String> candidates = new ArrayList<>(Arrays.asList(name, "java.lang." + name, clazz.getPackageName() + "." + name));
        for (String imported : imports) {
            if (imported.endsWith(".*")) {
                candidates.add(imported.substring(0, imported.length() - 1) + name);
            } else if (imported.endsWith("." + name)) {
                candidates.add(imported);
            }
        }
        for (String candidate : candidates) {
            try {
                return Class.forName(candidate, false, clazz.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // the next candidate is tried
            }
        }
        return null;
    }

    /**
     * @return whether the name is a parameter, a field, a quantifier variable in scope, a class or a static import
     */
    public boolean isKnown(String name) {
        return scope.getParameterType(name) != null || getFieldType(name) != null || getClass(name) != null
                || staticImports.stream().anyMatch(imported -> imported.endsWith("." + name)
                        || imported.endsWith(".*") && hasMember(getClass(imported.substring(0, imported.length() - 2)), name));
    }

    private static boolean hasMember(Class<?> owner, String name) {
        return owner != null && Stream.concat(Arrays.stream(owner.getFields()), Arrays.stream(owner.getMethods()))
                .anyMatch(member -> member.getName().equals(name));
    }
}
