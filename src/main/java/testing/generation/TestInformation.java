package testing.generation;

import java.io.File;
import java.util.Collection;

/**
 * What the validation of a source file gives to the test generation.
 */
public class TestInformation {

    private final File parsedFile;
    private final Collection<String> imports;
    private final Collection<FuncTest> funcTests;

    /**
     * @param imports the imports, the qualified name of the file's class first
     */
    public TestInformation(File parsedFile, Collection<String> imports, Collection<FuncTest> funcTests) {
        this.parsedFile = parsedFile;
        // The collections are kept, not copied, so entries added to them after construction are
        // seen here.
        this.imports = imports;
        this.funcTests = funcTests;
    }

    public File getParsedFile() {
        return parsedFile;
    }

    public Collection<String> getImports() {
        return imports;
    }

    public Collection<FuncTest> getFuncTests() {
        return funcTests;
    }
}
