/*
 * Starts the JavaFX Launcher twice to check that it shows both its stage and the Swing
 * TestGeneratorFrame, and that a test directory typed before stop appears again after a restart.
 * Every JavaFX call goes through onFx on the FX thread, and the user preferences point at a
 * temporary folder.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.swing.generation.TestGeneratorFrame;

import java.awt.Frame;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

    @ClassRule
    public static TemporaryFolder preferences = new TemporaryFolder();

    @BeforeClass
    public static void startToolkit() {
        // This is set before the toolkit starts, so the settings that stop saves land in the
        // temporary folder.
        System.setProperty("java.util.prefs.userRoot", preferences.getRoot().getPath());
        // Platform.startup may be called only once per JVM, which is why it runs in @BeforeClass.
        Platform.startup(() -> { });
        // The toolkit would end when the first window closes, before the second start
        Platform.setImplicitExit(false);
    }

    /**
     * The callable runs on the FX thread while this thread waits up to 20 seconds. A failure comes
     * back as an ExecutionException, and a hang as a TimeoutException.
     */
    private static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    private static Stage start(Launcher launcher) throws Exception {
        return onFx(() -> {
            launcher.start(new Stage());
            // The launcher's stage is found among the showing windows by its title.
            return (Stage) Window.getWindows().stream().filter(window -> window.isShowing()
                    && ((Stage) window).getTitle().equals("Java Specification Test Generator")).findFirst().get();
        });
    }

    @Test
    public void startShowsBothWindowsAndStopKeepsTheSettings() throws Exception {
        Launcher launcher = new Launcher();
        Stage stage = start(launcher);
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame instanceof TestGeneratorFrame && frame.isVisible()));

        // The text is changed before stop, so the restarted launcher can show only the saved
        // value.
        onFx(() -> {
            ((TextField) stage.getScene().lookup("#testDirectoryField")).setText("/where/the/tests/go");
            launcher.stop();
            stage.close();
            return null;
        });
        Stage restarted = start(new Launcher());
        assertEquals("/where/the/tests/go", onFx(() -> ((TextField) restarted.getScene().lookup("#testDirectoryField")).getText()));
    }
}
