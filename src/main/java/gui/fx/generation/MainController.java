/*
 * JavaFX controller that loads the saved settings from Preferences into its controls and starts a
 * TestGeneratorHandler, passing it the progress bar. Directory changes are posted on the shared
 * event bus when a field loses focus or a directory is browsed, and each button posts a
 * ButtonControlEvent with the current fields. saveUserInformation writes the fields back to
 * Preferences. setStage should be called before browsing so the dialog has an owner.
 */
package gui.fx.generation;

import com.google.common.eventbus.EventBus;

import gui.event.ButtonControlEvent;
import gui.event.ButtonControlEvent.ButtonControl;
import gui.event.RootDirectoryChangeEvent;
import gui.event.TestDirectoryChangeEvent;
import gui.model.UserInformation;
import gui.swing.generation.TestGeneratorHandler;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import manager.DataManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller of the main window, MainGUI.fxml: posts the user's changes and actions on the event bus, and
 * keeps the user's settings.
 */
public class MainController {

    /**
     * These keys name the stored settings; renaming one loses the values saved under the old key.
     */
    private static final String ROOT_DIRECTORY = "rootDirectory";
    private static final String TEST_DIRECTORY = "testDirectory";
    private static final String CONTRACT = "contract";

    private static Logger logger = LoggerFactory.getLogger(MainController.class);

    /**
     * FXMLLoader fills each field from the element whose fx:id equals the field's name, so a
     * rename breaks the injection.
     */
    @FXML
    private TextField rootDirectoryField;
    @FXML
    private TextField testDirectoryField;
    @FXML
    private CheckBox contractCheckBox;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Text progressText;

    /**
     * The shared bus, so any subscriber registered on it receives these posts.
     */
    private final EventBus eventBus = DataManagerFactory.getEventBus();
    /**
     * The node belongs to the package gui.fx.generation, so other classes in that package using
     * the same keys would share values.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(MainController.class);
    private Stage stage;

    @FXML
    private void initialize() {
        TestGeneratorHandler handler = new TestGeneratorHandler();
        handler.setController(this);
        handler.setProgressBar(progressBar, progressText);

        // On first run the paths are empty and the check box is unticked.
        UserInformation saved = new UserInformation(preferences.get(ROOT_DIRECTORY, ""), preferences.get(TEST_DIRECTORY, ""),
                preferences.getBoolean(CONTRACT, false));
        rootDirectoryField.setText(saved.getRootDirectoryPath());
        testDirectoryField.setText(saved.getTestDirectoryPath());
        contractCheckBox.setSelected(saved.isContract());
        // A change is posted only when the field loses focus, even if its text is unchanged;
        // typing alone posts nothing.
        rootDirectoryField.focusedProperty().addListener((property, wasFocused, focused) -> {
            if (!focused) {
                rootDirectoryChanged();
            }
        });
        testDirectoryField.focusedProperty().addListener((property, wasFocused, focused) -> {
            if (!focused) {
                testDirectoryChanged();
            }
        });

        handler.showFrame();
        // The saved root is posted only after the frame is shown, and never when it is empty.
        if (!saved.getRootDirectoryPath().isEmpty()) {
            rootDirectoryChanged();
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Built afresh from the controls at each call.
     */
    public UserInformation getUserInformation() {
        return new UserInformation(rootDirectoryField.getText(), testDirectoryField.getText(), contractCheckBox.isSelected());
    }

    public void saveUserInformation() {
        UserInformation userInformation = getUserInformation();
        preferences.put(ROOT_DIRECTORY, userInformation.getRootDirectoryPath());
        preferences.put(TEST_DIRECTORY, userInformation.getTestDirectoryPath());
        preferences.putBoolean(CONTRACT, userInformation.isContract());
        try {
            // If flush fails, the failure is only logged and the settings may not persist.
            preferences.flush();
        } catch (BackingStoreException e) {
            logger.warn("Unable to save the settings", e);
        }
    }

    @FXML
    private void rootDirectoryChanged() {
        // The text is turned into a File as is, without any check.
        eventBus.post(new RootDirectoryChangeEvent(new File(rootDirectoryField.getText())));
    }

    @FXML
    private void testDirectoryChanged() {
        eventBus.post(new TestDirectoryChangeEvent(new File(testDirectoryField.getText())));
    }

    @FXML
    private void browseRootDirectory() {
        if (browse(rootDirectoryField)) {
            rootDirectoryChanged();
        }
    }

    @FXML
    private void browseTestDirectory() {
        if (browse(testDirectoryField)) {
            testDirectoryChanged();
        }
    }

    /**
     * Returns true only when the user picked a directory; cancelling leaves the field unchanged
     * and posts nothing.
     */
    private boolean browse(TextField directoryField) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File directory = directoryChooser.showDialog(stage);
        if (directory != null) {
            directoryField.setText(directory.getPath());
        }
        return directory != null;
    }

    @FXML
    private void validate() {
        eventBus.post(new ButtonControlEvent(ButtonControl.VALIDATE, getUserInformation()));
    }

    @FXML
    private void generate() {
        eventBus.post(new ButtonControlEvent(ButtonControl.GENERATE, getUserInformation()));
    }

    @FXML
    private void cancel() {
        eventBus.post(new ButtonControlEvent(ButtonControl.CANCEL, getUserInformation()));
    }
}
