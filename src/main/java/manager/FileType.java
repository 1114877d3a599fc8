package manager;

/**
 * Kinds of source file handled; Java is the only one listed.
 */
public enum FileType {
    JAVA
}
