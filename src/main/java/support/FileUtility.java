/*
 * Static helpers for files and directory trees: matching a file's extension, searching a tree for
 * any file with an extension, deleting a file or tree, and giving a path relative to the working
 * directory. containsFileType calls doesFileTypeMatch on plain files and calls itself on
 * subdirectories.
 */
package support;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtility {

    private static Logger logger = LoggerFactory.getLogger(FileUtility.class);

    public static boolean doesFileTypeMatch(File file, String extension) {
        if (file.isDirectory()) {
            return false;
        }
        // The extension is compared without its dot and case-sensitively, so "Foo.java" matches
        // "java" but not ".java" or "JAVA".
        return extension.equals(Files.getFileExtension(file.getName()));
    }

    public static boolean containsFileType(File directory, String extension) {
        boolean contained = false;
        if (directory == null || !directory.isDirectory() || directory.listFiles() == null) {
            return false;
        }
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                // A subdirectory with no match sets this to false and the loop moves on; the first
                // match anywhere ends the search.
                contained = containsFileType(file, extension);
            } else {
                contained = doesFileTypeMatch(file, extension);
            }
            if (contained) {
                return true;
            }
        }
        return false;
    }

    public static void delete(File file) {
        if (file == null || !file.exists()) {
            logger.warn("File does not exist");
            return;
        }
        if (file.isDirectory() ) {
            // Children are deleted first because File.delete fails on a directory that still has
            // entries.
            for(File f : file.listFiles())
                delete(f);
        }
        file.delete();
    }

    public static String getRelativePath(File file) {
        String basePath = "";
        String filePath = "";
        if (file == null) {
            logger.warn("Attempted to get relative path of NULL");
            return "";
        }
        try {
            basePath = new File(".").getCanonicalPath();
            filePath = file.getPath();
        } catch (IOException e) {
            logger.warn("Unable to find the base path");
        }
        // A relative file is resolved against the working directory, so "src/A.java" yields
        // "src/A.java"; a file outside the base keeps its absolute path.
        return new File(basePath).toURI().relativize(new File(filePath).toURI()).getPath();
    }

}
