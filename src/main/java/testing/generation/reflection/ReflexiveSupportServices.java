/*
 * Finds and loads the compiled class for a source file through a URLClassLoader, and looks up
 * methods, constructors and fields by reflection, climbing superclasses where asked.
 * getClassLoaderClass hands each source path to loadClass once and caches the class, while
 * getFunctionTable builds and caches one table per class. Both caches are concurrent maps, and
 * results come back as already-completed futures.
 */
package testing.generation.reflection;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import format.ClassNameFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import symbol.table.generator.Accessor;
import symbol.table.generator.Function;

/**
 * Loads the classes compiled from the project's sources and looks up their members.
 */
public class ReflexiveSupportServices {

    private static Logger logger = LoggerFactory.getLogger(ReflexiveSupportServices.class);

    /**
     * Keyed by source path. computeIfAbsent stores nothing when loadClass returns null, so a
     * failed load is tried again on the next call.
     */
    private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    private final Map<Class<?>, ListenableFuture<Map<String, Function>>> functionTables = new ConcurrentHashMap<>();

    /**
     * Returns the first declared method, at any access level, whose name and exact parameter
     * classes match, searching from clazz up to Object. Interfaces are not searched.
     */
    public static Optional<Method> getMethod(Class<?> clazz, String name, List<Class<?>> parameterClasses) {
        for (Class<?> superclass = clazz; superclass != null; superclass = superclass.getSuperclass()) {
            try {
                return Optional.of(superclass.getDeclaredMethod(name, parameterClasses.toArray(new Class<?>[0])));
            } catch (NoSuchMethodException e) {
                // looked up in the superclass next
            }
        }
        return Optional.empty();
    }

    /**
     * @param name the qualified name of the class, as FuncTest names a constructor
     */
    public static Optional<Constructor> getConstructor(Class<?> clazz, String name, List<Class<?>> parameterClasses) {
        try {
            // Only looks up a constructor when the name matches the class's formatted name.
            // Superclass constructors are never searched.
            if (ClassNameFormat.getName(clazz).equals(name)) {
                return Optional.of(clazz.getDeclaredConstructor(parameterClasses.toArray(new Class<?>[0])));
            }
        } catch (NoSuchMethodException e) {
            logger.debug("No constructor " + name + parameterClasses);
        }
        return Optional.empty();
    }

    /**
     * Checks public, then protected, then private. Modifiers with none of these flags, such as 0,
     * yield PACKAGE.
     */
    public static Accessor getAccessor(int modifiers) {
        if (Modifier.isPublic(modifiers)) {
            return Accessor.PUBLIC;
        } else if (Modifier.isProtected(modifiers)) {
            return Accessor.PROTECTED;
        } else if (Modifier.isPrivate(modifiers)) {
            return Accessor.PRIVATE;
        }
        return Accessor.PACKAGE;
    }

    /**
     * @return the field of the class or of a superclass
     */
    public static Optional<Field> getField(Class<?> clazz, String name) {
        // The subclass is searched first, so a field that hides a superclass field of the same
        // name wins.
        for (Class<?> superclass = clazz; superclass != null; superclass = superclass.getSuperclass()) {
            for (Field field : superclass.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return Optional.of(field);
                }
            }
        }
        return Optional.empty();
    }

    public boolean isPublicField(Class<?> clazz, String fieldName) {
        // A missing field counts as not public.
        return getField(clazz, fieldName).map(field -> Modifier.isPublic(field.getModifiers())).orElse(false);
    }

    /**
     * The class compiled from a source, kept per source path.
     *
     * @param sourcePath the canonical path of the source
     * @param imports the imports of the source, the qualified name of its class first
     */
    public ListenableFuture<Class<?>> getClassLoaderClass(String sourcePath, Collection<String> imports) {
        // The loader runs at most once per path while no class is cached. A null from a failed
        // load becomes a failed future.
        Class<?> clazz = classes.computeIfAbsent(sourcePath, path -> loadClass(path, imports));
        if (clazz == null) {
            return Futures.immediateFailedFuture(new ClassNotFoundException("No compiled class of " + sourcePath));
        }
        return Futures.immediateFuture(clazz);
    }

    /**
     * Finds &lt;package path&gt;/&lt;Name&gt;.class below the nearest folder above the source that holds it, and
     * loads it from there.
     */
    private Class<?> loadClass(String sourcePath, Collection<String> imports) {
        try {
            // The first import is taken as the qualified class name. An empty collection throws
            // here, and the catch below turns that into null.
            String className = imports.iterator().next();
            // For example, a.b.C becomes the relative path a/b/C.class.
            Path classFile = Paths.get(className.replace('.', '/') + ".class");
            // Climbs from the source's folder toward the root, but the root itself is never
            // walked.
            for (Path folder = Paths.get(sourcePath).getParent(); folder.getParent() != null; folder = folder.getParent()) {
                // try-with-resources closes the directory stream. Each level walks its whole
                // subtree, so lower folders are searched again.
                try (Stream<Path> paths = Files.walk(folder)) {
                    Optional<Path> found = paths.filter(path -> path.endsWith(classFile)).findFirst();
                    if (found.isPresent()) {
                        // Drops the class file's names from the match. For /p/build/a/b/C.class, 5
                        // names minus 3 leaves /p/build, the folder given to the loader.
                        Path outputFolder = found.get().getRoot().resolve(
                                found.get().subpath(0, found.get().getNameCount() - classFile.getNameCount()));
                        URL[] urls = {outputFolder.toUri().toURL()};
                        // Loads without running static initializers. The parent loader is this
                        // class's loader.
                        return Class.forName(className, false, new URLClassLoader(urls, getClass().getClassLoader()));
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            logger.warn("Unable to load the class of " + sourcePath, e);
        }
        return null;
    }

    /**
     * @return the class's function table, mangled name to Function, one kept per class
     */
    public ListenableFuture<Map<String, Function>> getFunctionTable(Class<?> clazz) {
        // One table per class, built from declared methods only. Methods that share a mangled name
        // keep only the last entry.
        return functionTables.computeIfAbsent(clazz, key -> {
            Map<String, Function> functionTable = new ConcurrentHashMap<>();
            for (Method method : key.getDeclaredMethods()) {
                functionTable.put(ClassNameFormat.getMangledName(method), new Function());
            }
            return Futures.immediateFuture(functionTable);
        });
    }
}
