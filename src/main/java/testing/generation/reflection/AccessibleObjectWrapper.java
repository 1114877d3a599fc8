/*
 * Holds a reflected method or constructor as one Executable; its modifier bits can be read with
 * java.lang.reflect.Modifier.
 */
package testing.generation.reflection;

import java.lang.reflect.Executable;

/**
 * A method or a constructor.
 */
public class AccessibleObjectWrapper {

    private final Executable executable;

    public AccessibleObjectWrapper(Executable executable) {
        this.executable = executable;
    }

    public int getModifiers() {
        return executable.getModifiers();
    }
}
