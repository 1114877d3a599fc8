/*
 * A JTree whose nodes hold Files, rebuilt from the root directory on each
 * RootDirectoryChangeEvent, keeping the children that FileUtility reports as containing or being
 * java files. Tick state lives in the checkedFiles set, not in the nodes, and the renderer draws
 * each check box from it. A click toggles a node and its whole subtree, then posts the tree itself
 * on the shared bus. getSelectedFiles returns the ticked .java files, sorted. The tree registers
 * itself on the bus in its constructor.
 */
package gui.swing.selection;

import com.google.common.eventbus.Subscribe;

import gui.event.RootDirectoryChangeEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import manager.DataManagerFactory;

import support.FileUtility;

/**
 * The folders of the root directory that hold .java files, and those files, each with a check box. Ticking a
 * folder ticks what is under it; the tree posts itself on the event bus whenever a box changes.
 */
public class SPESTCheckboxFileTree extends JTree {

    private static final String JAVA = "java";

    /**
     * A concurrent set holding the tick state; clearing it unticks every node.
     */
    private final Set<File> checkedFiles = ConcurrentHashMap.newKeySet();

    public SPESTCheckboxFileTree() {
        super(new DefaultMutableTreeNode("No root directory"));
        // A new check box is created at each paint. Non-File objects, such as the placeholder root
        // text, are drawn as labels.
        setCellRenderer((tree, value, selected, expanded, leaf, row, hasFocus) -> {
            Object file = ((DefaultMutableTreeNode) value).getUserObject();
            if (file instanceof File) {
                JCheckBox checkBox = new JCheckBox(((File) file).getName(), checkedFiles.contains(file));
                checkBox.setOpaque(false);
                return checkBox;
            }
            return new JLabel(String.valueOf(file));
        });
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                TreePath path = getPathForLocation(event.getX(), event.getY());
                if (path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof File) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    // The subtree takes the opposite of the clicked node's state whatever the
                    // children held, so ticking a folder with one ticked file ticks all of its
                    // files.
                    boolean checked = !checkedFiles.contains(node.getUserObject());
                    // The breadth-first enumeration includes the clicked node itself.
                    for (Object child : Collections.list(node.breadthFirstEnumeration())) {
                        // Every node under a File node holds a File, since createNode builds them
                        // that way.
                        File file = (File) ((DefaultMutableTreeNode) child).getUserObject();
                        if (checked) {
                            checkedFiles.add(file);
                        } else {
                            checkedFiles.remove(file);
                        }
                    }
                    repaint();
                    DataManagerFactory.getEventBus().post(SPESTCheckboxFileTree.this);
                }
            }
        });
        DataManagerFactory.getEventBus().register(this);
    }

    @Subscribe
    public void rootDirectoryChanged(RootDirectoryChangeEvent rootDirectoryChangeEvent) {
        // The file system is scanned on the posting thread; only clearing the ticks and swapping
        // the model run on the Swing thread. Ticks are cleared because they refer to the old
        // tree's files.
        DefaultMutableTreeNode root = createNode(rootDirectoryChangeEvent.getChangedInformation());
        SwingUtilities.invokeLater(() -> {
            checkedFiles.clear();
            setModel(new DefaultTreeModel(root));
        });
    }

    private DefaultMutableTreeNode createNode(File file) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(file);
        // listFiles returns null for a non-directory or a missing path, so a nonexistent root
        // becomes a single node.
        File[] children = file.listFiles();
        if (children != null) {
            // Files sort by their abstract path names.
            Arrays.sort(children);
            for (File child : children) {
                if (FileUtility.containsFileType(child, JAVA) || FileUtility.doesFileTypeMatch(child, JAVA)) {
                    node.add(createNode(child));
                }
            }
        }
        return node;
    }

    /**
     * @return the ticked .java files
     */
    public Collection<File> getSelectedFiles() {
        // Ticked folders are filtered out, and the files are returned in path order.
        return checkedFiles.stream().filter(file -> FileUtility.doesFileTypeMatch(file, JAVA)).sorted()
                .collect(Collectors.toList());
    }
}
