/*
 * Drives TestGeneratorHandler through the event bus, as the main window does, and reads the
 * results from its frame's message pane. Each test makes a new handler, finds the frame it opened,
 * posts directory-change and button events, and checks the text that appears. Frames from earlier
 * tests stay open, so the frame is picked by comparing the frame list before and after the handler
 * is built.
 */
package gui.swing.generation;

import static org.junit.Assert.assertTrue;

import gui.event.ButtonControlEvent;
import gui.event.ButtonControlEvent.ButtonControl;
import gui.event.RootDirectoryChangeEvent;
import gui.event.TestDirectoryChangeEvent;
import gui.model.UserInformation;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import manager.DataManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.Fixture;

/**
 * The handler as the main window drives it: through the event bus, with its frame's file tree.
 */
public class TestGeneratorHandlerTest {

    /**
     * The project is compiled into a subfolder of this per-test folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestGeneratorFrame frame;

    @Before
    public void createHandler() {
        // The new frame is the one missing from this snapshot.
        List<Frame> frames = Arrays.asList(Frame.getFrames());
        new TestGeneratorHandler();
        frame = (TestGeneratorFrame) Arrays.stream(Frame.getFrames()).filter(frame -> !frames.contains(frame)).findFirst().get();
    }

    private String messages() throws Exception {
        // The empty task runs after every task queued before it, so earlier updates to the pane
        // are in place before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        // The messages sit in the bottom half of the frame's first split pane, inside a scroll
        // pane.
        JSplitPane splitPane = (JSplitPane) frame.getContentPane().getComponent(0);
        JEditorPane messagePane = (JEditorPane) ((JScrollPane) splitPane.getBottomComponent()).getViewport().getView();
        // Runs of whitespace are collapsed to one space, so a message matches however the pane
        // breaks its lines.
        return messagePane.getDocument().getText(0, messagePane.getDocument().getLength()).replaceAll("\\s+", " ");
    }

    private void post(Object event) {
        DataManagerFactory.getEventBus().post(event);
    }

    private void press(ButtonControl button, File root, String testDirectory) {
        post(new ButtonControlEvent(button, new UserInformation(root.getPath(), testDirectory, false)));
    }

    @Test
    public void eachInputCheckShowsItsMessage() throws Exception {
        File root = Fixture.compile(folder.newFolder());
        // Each event is expected to add one message. In order: an empty path, a missing directory,
        // src (whose classes went to root/classes), a missing test directory, validate with
        // nothing ticked, and generate with an empty test directory. The order of messages is not
        // checked.
        post(new RootDirectoryChangeEvent(new File("")));
        post(new RootDirectoryChangeEvent(new File(root, "missing")));
        post(new RootDirectoryChangeEvent(new File(root, "src")));
        post(new TestDirectoryChangeEvent(new File(root, "missing")));
        press(ButtonControl.VALIDATE, root, "");
        press(ButtonControl.GENERATE, root, "");

        String messages = messages();
        for (String message : new String[] {"The root directory is a required field.",
                "The root directory must be a valid file path.", "No .class files were detected.",
                "The test output directory must be a valid file path.", "At least one file must be selected",
                "The test output directory is a required field."}) {
            assertTrue(messages, messages.contains(message));
        }
    }

    @Test
    public void validateWorksOnTheTickedFilesAfterCancel() throws Exception {
        File root = Fixture.compile(folder.newFolder());
        post(new RootDirectoryChangeEvent(root));
        // A press at the middle of row 0 ticks the root node. It runs on the event thread, like
        // any real click.
        SwingUtilities.invokeAndWait(() -> {
            // ticks the root directory, and so every file below it
            Rectangle row = frame.getFileTree().getRowBounds(0);
            frame.getFileTree().dispatchEvent(new MouseEvent(frame.getFileTree(), MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), 0, row.x + row.width / 2, row.y + row.height / 2, 1, false));
        });
        // Cancel comes before validate, so the test shows that cancelling does not clear the
        // ticked files.
        press(ButtonControl.CANCEL, root, "");
        press(ButtonControl.VALIDATE, root, "");

        // The message may arrive later, so this polls up to 100 times at 100 ms each. An error
        // while reading the pane counts as not yet.
        Fixture.await(() -> {
            try {
                return messages().contains("Broken.java: reset, line 8: unknown name unknown");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
