/*
 * An immutable snapshot of the main window's root directory path, test directory path and contract
 * check box, built by MainController from its controls or from saved preferences.
 */
package gui.model;

/**
 * What the user entered in the main window.
 */
public class UserInformation {

    private final String rootDirectoryPath;
    private final String testDirectoryPath;
    /**
     * The state of the contract check box.
     */
    private final boolean contract;

    public UserInformation(String rootDirectoryPath, String testDirectoryPath, boolean contract) {
        this.rootDirectoryPath = rootDirectoryPath;
        this.testDirectoryPath = testDirectoryPath;
        this.contract = contract;
    }

    public String getRootDirectoryPath() {
        return rootDirectoryPath;
    }

    public String getTestDirectoryPath() {
        return testDirectoryPath;
    }

    public boolean isContract() {
        return contract;
    }
}
