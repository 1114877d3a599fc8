/*
 * Tests Java test writing in two ways. The first generates AccountTest from the compiled fixture
 * and checks its text for expected lines and for the order of quantifier and if code. The second
 * translates single conditions with SpecJexlTransformationEngine against a hand-built
 * ArrayList.add context and compares the exact output.
 */
package testing.generation.adapater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.swing.generation.TestGeneratorHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.Fixture;

import symbol.table.generator.JavaSymbolTable;

import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.SpecJexlTransformationEngine;
import testing.generation.evaluation.ReflexiveContext;

import type.TypeUtility;

public class JavaTestWriterServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void generateWritesTheTestClassOfASpecifiedClass() throws Exception {
        File root = Fixture.compile(folder.getRoot());
        // The generated file goes below the package path, giving tests/bank/AccountTest.java.
        File testDirectory = folder.newFolder("tests");
        new TestGeneratorHandler().generateJavaTests(root, Collections.singletonList(new File(root, "src/bank/Account.java")),
                testDirectory, false);

        File testFile = new File(testDirectory, "bank/AccountTest.java");
        // Writing may finish after the call returns, so the test waits until the file is there and
        // not empty.
        Fixture.await(() -> testFile.exists() && testFile.length() > 0);
        String test = Files.readString(testFile.toPath());
        // Parameters become param_N, primed fields become getFieldValue reads of testObj, and
        // unprimed fields stay as written.
        for (String line : new String[] {"package bank;", "import java.util.List;", "public class AccountTest",
                "    private bank.Account testObj;", "    public void AccountTest_0() throws Exception", "ret = new bank.Account(param_0);",
                "    public void depositTest_1() throws Exception", "ret = testObj.deposit(param_0);",
                "Assert.assertTrue(((int) getFieldValue(testObj, \"balance\", java.lang.Integer.class)) == balance + param_0);",
                "List<java.lang.Integer> is_0 = javaTestUtility.getUniversalValues(testObj, methodId, 0);", "for(int i : is_0)",
                "if(balance > 0)", "if(testObj.isPositive() || balance < 0)", " && (testObj.isPositive() || balance < 0);"}) {
            assertTrue(line, test.contains(line));
        }
        // each quantifier's values are declared once, a nested one's too
        assertEquals(3, test.split("getUniversalValues", -1).length - 1);
        // the then and else parts assign the variable that the if declares and asserts
        String ifId = test.replaceAll("(?s).*if\\(balance > 0\\)\\s*\\{\\s*if_(\\d+)=.*", "$1");
        assertTrue(test.contains("boolean if_" + ifId + " = true;"));
        assertTrue(test.contains("Assert.assertTrue(if_" + ifId + ");"));
        // each check starts from its result's initial value, and a nested quantifier is computed before it is read
        assertTrue(test.matches("(?s).*\\n\\s*if_" + ifId + " = true;\\s*if\\(balance > 0\\).*"));
        // The \1 back-reference needs the same forall id to be reset inside the outer loop and
        // then OR'd into exists after the inner loop.
        assertTrue(test.matches("(?s).*\\n\\s*exists_\\d+ = false;\\s*for\\(int i : is_\\d+\\)\\s*\\{\\s*forall_(\\d+) = true;"
                + "\\s*for\\(int j : js_\\d+\\).*\\}\\s*exists_\\d+ = exists_\\d+ \\|\\| \\(forall_\\1\\);.*"));
    }

    @Test
    public void conditionsTranslateIntoTheTestsJava() {
        // This is a hand-built add(int, Object) with no static imports.
        FuncTest funcTest = new FuncTest("add", new ArrayList<>(), new ArrayList<>(), Arrays.asList(
                new Parameter("index", TypeUtility.getSpecType(int.class)), new Parameter("element", TypeUtility.getSpecType(Object.class))),
                null, new JavaSymbolTable());
        ReflexiveContext context = new ReflexiveContext(ArrayList.class, new ArrayList<>(), new ArrayList<>(), funcTest);
        SpecJexlTransformationEngine engine = new SpecJexlTransformationEngine();

        // index becomes param_0, and size' becomes an int-cast field read. The unprimed size and
        // the original spacing stay as they are.
        assertEquals("param_0 >= 0 && ((int) getFieldValue(testObj, \"size\", java.lang.Integer.class)) == size  +  1",
                engine.createExpression(context, "index >= 0 && size' == size  +  1").getMessage());
        // return becomes ret, this becomes testObj, and this.size' becomes a field read.
        assertEquals("ret == ((int) getFieldValue(testObj, \"size\", java.lang.Integer.class)) && testObj != null",
                engine.createExpression(context, "return == this.size' && this != null").getMessage());
        // isEmpty() gets testObj because ArrayList has that method. Math stays as written, element
        // becomes param_1, and this.size becomes size.
        assertEquals("size == 0 || testObj.isEmpty() && Math.max(param_0, 0) > param_1.hashCode()",
                engine.createExpression(context, "this.size == 0 || isEmpty() && Math.max(index, 0) > element.hashCode()").getMessage());
        // An incomplete expression yields an empty message.
        assertEquals("", engine.createExpression(context, "index >").getMessage());
    }
}
