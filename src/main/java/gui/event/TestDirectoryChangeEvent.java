/*
 * A change event whose payload is the newly chosen test directory.
 */
package gui.event;

import java.io.File;

public class TestDirectoryChangeEvent extends ChangeEvent<File> {

    public TestDirectoryChangeEvent(File testDirectory) {
        super(testDirectory);
    }
}
