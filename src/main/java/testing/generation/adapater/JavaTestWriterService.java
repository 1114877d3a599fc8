/*
 * Generates a JUnit test class for one source file and writes it below the test directory,
 * following the package path. run takes the package and simple name from the first import, writes
 * fixed imports, the file's own imports and the first FuncTest's static imports, a setUp that
 * fetches a sample object, then one test method for each FuncTest. Each FuncTest is set to this
 * output style before it is asked for its body. A write failure is logged, not thrown.
 */
package testing.generation.adapater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import testing.generation.FuncTest;

/**
 * Writes the JUnit test class of a source file: &lt;test directory&gt;/&lt;package path&gt;/&lt;Class&gt;Test.java,
 * with one test for each FuncTest.
 */
public class JavaTestWriterService implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(JavaTestWriterService.class);

    private final String sourceFilePath;
    private final String testDirectoryPath;
    private final String rootDirectoryPath;
    private final List<String> imports;
    private final Collection<FuncTest> funcTests;

    /**
     * @param imports the imports of the source, the qualified name of its class first
     */
    public JavaTestWriterService(String sourceFilePath, String testDirectoryPath, String rootDirectoryPath,
            Collection<String> imports, Collection<FuncTest> funcTests) {
        this.sourceFilePath = sourceFilePath;
        this.testDirectoryPath = testDirectoryPath;
        this.rootDirectoryPath = rootDirectoryPath;
        // Copied into a List so that get(0) and subList work whatever collection the caller
        // passes.
        this.imports = new ArrayList<>(imports);
        this.funcTests = funcTests;
    }

    @Override
    public void run() {
        String className = imports.get(0);
        // E.g. shop.cart.Item gives the package shop.cart and the simple name Item; Item alone
        // gives an empty package, since lastIndexOf returns -1 and the substring starts at 0.
        String packageName = className.contains(".") ? className.substring(0, className.lastIndexOf('.')) : "";
        String simpleName = className.substring(className.lastIndexOf('.') + 1);

        StringBuilder test = new StringBuilder(packageName.isEmpty() ? "" : "package " + packageName + ";\n\n");
        test.append("import org.junit.Assert;\nimport org.junit.Before;\nimport org.junit.Test;\n")
                .append("import testing.CombinationSupport;\nimport testing.JavaTestUtility;\n")
                .append("import com.rits.cloning.Cloner;\nimport java.io.File;\nimport java.util.*;\n");
        // In the default package the class's own name is skipped, because Java does not allow
        // importing a type from the unnamed package.
        for (String imported : imports.subList(packageName.isEmpty() ? 1 : 0, imports.size())) {
            test.append("import ").append(imported).append(";\n");
        }
        // Static imports come from the first FuncTest only, since the validator gives every
        // FuncTest of a file the same list.
        funcTests.stream().findFirst().ifPresent(funcTest -> funcTest.getStaticImports()
                .forEach(imported -> test.append("import static ").append(imported).append(";\n")));
        test.append("import static testing.JavaTestUtility.getFieldValue;\n\n")
                .append("public class ").append(simpleName).append("Test\n{\n")
                .append("    private Class clazz = ").append(className).append(".class;\n")
                .append("    private Cloner cloner = new Cloner();\n")
                .append("    private File rootDirectory = new File(\"").append(rootDirectoryPath).append("\");\n")
                .append("    private File sourceFile = new File(\"").append(sourceFilePath).append("\");\n")
                .append("    private JavaTestUtility javaTestUtility = new JavaTestUtility(rootDirectory, sourceFile, false);\n")
                .append("    private ").append(className).append(" testObj;\n\n")
                .append("    @Before\n    public void setUp()\n    {\n")
                .append("        testObj = (").append(className).append(") javaTestUtility.getSampleObject(clazz);\n    }\n");

        // The running number keeps overloaded methods apart, e.g. setOptionTest_0 and
        // setOptionTest_1.
        int number = 0;
        for (FuncTest funcTest : funcTests) {
            funcTest.setAssertCall("Assert.assertTrue");
            funcTest.setFieldAccess("testObj.");
            funcTest.setSetUp("setUp()");
            funcTest.setIndentLevel(8);
            // Only the part after the last dot is used; a name without a dot is kept whole.
            String name = funcTest.getFunctionName().substring(funcTest.getFunctionName().lastIndexOf('.') + 1);
            test.append("\n    @Test\n    public void ").append(name).append("Test_").append(number++)
                    .append("() throws Exception\n    {\n").append(funcTest.generateFuncTests()).append("    }\n");
        }
        test.append("}\n");

        // E.g. shop.cart.Item gives <test directory>/shop/cart/ItemTest.java.
        File testFile = new File(testDirectoryPath, packageName.replace('.', File.separatorChar) + File.separator + simpleName + "Test.java");
        try {
            // Missing parent directories are created first; existing ones are kept.
            Files.createDirectories(testFile.getParentFile().toPath());
            // An existing test file is truncated and overwritten.
            Files.write(testFile.toPath(), test.toString().getBytes(StandardCharsets.UTF_8));
            logger.info("Wrote " + testFile);
        } catch (IOException e) {
            logger.warn("Unable to write " + testFile, e);
        }
    }
}
