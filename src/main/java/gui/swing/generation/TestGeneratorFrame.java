/*
 * A Swing window with the file tree above an HTML message pane. Messages build up in one buffer,
 * and the whole pane is rewritten on each append. A progress counter drives the main window's
 * JavaFX progress bar through Platform.runLater, while Swing updates go through invokeLater, so
 * calls may come from any thread. Progress is counted before setProgressBar is called, but shown
 * only afterwards.
 */
package gui.swing.generation;

import gui.fx.generation.MainController;
import gui.swing.selection.SPESTCheckboxFileTree;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Shows the tree of the source files to choose from and the messages of the handler, and drives the main
 * window's progress bar.
 */
public class TestGeneratorFrame extends JFrame {

    private final SPESTCheckboxFileTree fileTree = new SPESTCheckboxFileTree();
    private final JEditorPane messagePane = new JEditorPane("text/html", "");
    /**
     * Synchronized appends; it is never cleared, so messages add up over the frame's life.
     */
    private final StringBuffer messages = new StringBuffer();
    /**
     * The counter is atomic and the maximum volatile, so worker threads can update them.
     */
    private final AtomicInteger progress = new AtomicInteger();
    private volatile int maxProgress;
    private ProgressBar progressBar;
    private Text progressText;
    private MainController mainController;

    public TestGeneratorFrame() {
        super("Source files");
        messagePane.setEditable(false);
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(fileTree), new JScrollPane(messagePane));
        // The tree gets 60% of any extra height.
        splitPane.setResizeWeight(0.6);
        add(splitPane);
        setSize(450, 650);
    }

    public SPESTCheckboxFileTree getFileTree() {
        return fileTree;
    }

    public void setController(MainController mainController) {
        this.mainController = mainController;
    }

    public void setProgressBar(ProgressBar progressBar, Text progressText) {
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    public void resetProgressBar() {
        progress.set(0);
        showProgress();
    }

    public void setProgressBarMaxValue(int maxProgress) {
        this.maxProgress = maxProgress;
        showProgress();
    }

    public void incrementProgress() {
        progress.incrementAndGet();
        showProgress();
    }

    private void showProgress() {
        // Both values are read before runLater, so the update shows them as they were at this
        // call. A count of 3 out of 12 shows 0.25 and "3 / 12", and a maximum of 0 shows an empty
        // bar instead of dividing by zero.
        int count = progress.get();
        int max = maxProgress;
        // progressText is set together with progressBar in setProgressBar.
        if (progressBar != null) {
            Platform.runLater(() -> {
                progressBar.setProgress(max == 0 ? 0 : (double) count / max);
                progressText.setText(count + " / " + max);
            });
        }
    }

    /**
     * Each fire method adds the line end that fireAppendMessage expects.
     */
    public void fireInvalidRootDirectory(String message) {
        fireAppendMessage(message + "</br>");
    }

    public void fireNoRootDirectory(String message) {
        fireAppendMessage(message + "</br>");
    }

    public void fireInvalidTestDirectory(String message) {
        fireAppendMessage(message + "</br>");
    }

    public void fireNoTestDirectory(String message) {
        fireAppendMessage(message + "</br>");
    }

    public void fireNoFilesSelected(String message) {
        fireAppendMessage(message + "</br>");
    }

    /**
     * @param message HTML, each line ending in &lt;/br&gt;
     */
    public void fireAppendMessage(String message) {
        messages.append(message);
        // The whole accumulated text is re-rendered each time, with "</br>" turned into "<br>" for
        // the pane.
        String text = "<html><body>" + messages.toString().replace("</br>", "<br>") + "</body></html>";
        SwingUtilities.invokeLater(() -> {
            messagePane.setText(text);
            // Moving the caret to the end scrolls the pane to the newest message.
            messagePane.setCaretPosition(messagePane.getDocument().getLength());
        });
    }
}
