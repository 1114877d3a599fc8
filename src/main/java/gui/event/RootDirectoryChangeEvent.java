/*
 * Carries the root directory the user entered, as a File.
 */
package gui.event;

import java.io.File;

public class RootDirectoryChangeEvent extends ChangeEvent<File> {

    public RootDirectoryChangeEvent(File rootDirectory) {
        super(rootDirectory);
    }
}
