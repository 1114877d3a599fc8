/*
 * Tests the validation of the fixture project end to end, along with the name resolution and name
 * mangling it depends on. The validation tests compile a fresh copy of the fixture, run
 * TestGeneratorHandler.validate on one source file, and check the FuncTests, nested scopes and
 * problem messages that come back. namesResolveThroughTheScopeChain builds a FuncTest and a
 * quantifier by hand to show how ReflexiveContext resolves names at each level. The last test
 * fixes the format of mangled names.
 */
package antlr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import format.ClassNameFormat;

import gui.swing.generation.TestGeneratorHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import manager.DataManagerFactory;
import manager.FileType;

import message.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.Fixture;

import symbol.table.generator.JavaSymbolTable;

import testing.aquisition.structure.IfStatement;
import testing.aquisition.structure.Scope;
import testing.aquisition.structure.quantifier.QuantifierType;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.TestInformation;
import testing.generation.evaluation.ReflexiveContext;

import type.TypeUtility;

public class AntlrValidatorServiceTest {

    /**
     * Each test gets a new empty folder, so every compile starts clean.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The source is looked up below root/src/bank, where Fixture copies the sources.
     */
    private Message<TestInformation> validate(File root, String source) throws Exception {
        return new TestGeneratorHandler().validate(root, new File(root, "src/bank/" + source), false).get();
    }

    @Test
    public void validateBuildsAndStoresTheFuncTestsOfASpecifiedClass() throws Exception {
        File root = Fixture.compile(folder.getRoot());
        Message<TestInformation> message = validate(root, "Account.java");

        // The message itself is used as the failure text, so any unexpected problems are shown.
        assertFalse(message.toString(), message.containsProblems());
        assertEquals(Arrays.asList("bank.Account", "java.util.ArrayList", "java.util.List"), message.getData().getImports());
        // toMap throws on a duplicate key, so two FuncTests with the same mangled name would fail
        // here. A constructor's key is the qualified class name plus its parameter types, as in
        // bank.Account_int.
        Map<String, FuncTest> funcTests = message.getData().getFuncTests().stream()
                .collect(Collectors.toMap(FuncTest::getMangledName, Function.identity()));
        assertEquals(4, funcTests.size());
        assertEquals("[balance == initial]", funcTests.get("bank.Account_int").getPostconditions().toString());
        FuncTest deposit = funcTests.get("deposit_int");
        assertEquals("[amount > 0]", deposit.getPreconditions().toString());
        assertEquals("[balance' == balance + amount, return == this.balance']", deposit.getPostconditions().toString());
        assertEquals("[choice >= 0, choice < options.size()]", funcTests.get("setOption_int_java.lang.String").getPreconditions().toString());

        // The forall is the first nested scope of setOption. Its guard restricts i, and its parent
        // links back to the FuncTest.
        UniversalQuantifier forall = (UniversalQuantifier) funcTests.get("setOption_int_java.lang.String").getNestedScopes().get(0);
        assertEquals(QuantifierType.FORALL, forall.getQuantifierType());
        assertEquals("[i != choice]", forall.getGuard().toString());
        assertEquals("[options'.get(i) == options.get(i)]", forall.getPostconditions().toString());
        assertSame(funcTests.get("setOption_int_java.lang.String"), forall.getParent());

        // !exists(...) and (... iff ...) are sub-expressions whose result variables stand in the condition
        FuncTest check = funcTests.get("check_int");
        // The scopes come in order: the exists sub-expression, the iff sub-expression, then the
        // plain if. Each placeholder in the postconditions is built from one scope's unique id.
        List<Scope> scopes = check.getNestedScopes();
        assertEquals(Arrays.asList("!exists_" + scopes.get(0).getUniqueId(), "(if_" + scopes.get(1).getUniqueId() + ")"),
                check.getPostconditions());
        assertTrue(((UniversalQuantifier) scopes.get(0)).isSubExpression());
        IfStatement iff = (IfStatement) scopes.get(1);
        // An iff has no guard. The plain if keeps its guard as a string.
        assertEquals(null, iff.getGuard());
        assertEquals("[isPositive() || balance < 0]", iff.getElseConditions().getPostconditions().toString());
        IfStatement ifStatement = (IfStatement) scopes.get(2);
        assertFalse(ifStatement.isSubExpression());
        assertEquals("balance > 0", ifStatement.getGuard());
        assertEquals("[!isPositive()]", ifStatement.getElseConditions().getPostconditions().toString());
        assertSame(ifStatement, ifStatement.getThenConditions().getParent());

        // Account is loaded from its canonical source path. The test then polls for up to about
        // ten seconds, since the stored tests may appear only after validate returns.
        Class<?> clazz = DataManagerFactory.getServiceManager().getReflexiveSupportService().getClassLoaderClass(
                new File(root, "src/bank/Account.java").getCanonicalPath(), message.getData().getImports()).get();
        Fixture.await(() -> DataManagerFactory.getFuncTestManager(FileType.JAVA).get(clazz) != null);
    }

    @Test
    public void validateReportsEachProblemWithItsMethodAndLine() throws Exception {
        File root = Fixture.compile(folder.getRoot());
        // The problems are copied into an ArrayList so the first entry can be removed.
        List<String> problems = new ArrayList<>(validate(root, "Broken.java").getProblems());

        // Only the prefix of the syntax error is fixed, so the rest of its text is not compared.
        assertTrue(problems.remove(0).startsWith("broken, line 15: syntax error:"));
        // Fixture renames gone() to notGone() after compiling, so the compiled class has no
        // notGone method.
        assertEquals(Arrays.asList("reset, line 8: unknown name unknown", "reset, line 8: unknown method missing",
                "notGone, line 20: the compiled class bank.Broken has no such method"), problems);

        // Lost is written after the compile step, so no class file exists for it.
        Files.writeString(root.toPath().resolve("src/bank/Lost.java"), "package bank;\n\npublic class Lost {\n}\n");
        assertEquals(Arrays.asList("the compiled class bank.Lost can't be found below " + root),
                validate(root, "Lost.java").getProblems());
    }

    @Test
    public void namesResolveThroughTheScopeChain() {
        // The third list comes back through getStaticImports below, which makes Math's public
        // members such as PI known.
        FuncTest funcTest = new FuncTest("add", new ArrayList<>(), Arrays.asList("java.lang.Math.*"), Arrays.asList(
                new Parameter("index", TypeUtility.getSpecType(int.class)), new Parameter("element", TypeUtility.getSpecType(Object.class))),
                null, new JavaSymbolTable());
        // The quantifier declares its own index, which hides the parameter of that name inside it.
        UniversalQuantifier forall = new UniversalQuantifier(QuantifierType.FORALL, "index", TypeUtility.getSpecType(int.class),
                new ArrayList<>());
        forall.setParent(funcTest);
        // From thenScope, lookups climb to forall and then to funcTest.
        Scope thenScope = new Scope();
        thenScope.setParent(forall);
        // The two contexts differ only in the scope they start from.
        ReflexiveContext method = new ReflexiveContext(ArrayList.class, Arrays.asList("java.util.*"), funcTest.getStaticImports(), funcTest);
        ReflexiveContext nested = new ReflexiveContext(ArrayList.class, Arrays.asList("java.util.*"), funcTest.getStaticImports(), thenScope);

        assertEquals(0, method.getParameterIndex("index"));
        // Inside the forall, index is the quantifier variable, so getParameterIndex returns -1.
        // element is still parameter 1.
        assertEquals(-1, nested.getParameterIndex("index"));
        assertEquals(1, nested.getParameterIndex("element"));
        // These names are known in different ways: index and element as a quantifier variable and
        // a parameter, size and modCount as fields of ArrayList or its superclasses, Math through
        // java.lang, Collections through the java.util.* import, and PI through the static import.
        for (String known : new String[] {"index", "element", "size", "modCount", "Math", "Collections", "PI"}) {
            assertTrue(known, nested.isKnown(known));
        }
        assertFalse(nested.isKnown("unknown"));
        // hasMethod searches the declared methods of ArrayList and each of its superclasses.
        assertTrue(nested.hasMethod("isEmpty"));
        assertFalse(nested.hasMethod("size2"));
    }

    @Test
    public void mangledNamesJoinTheNameAndTheRawParameterTypes() throws Exception {
        // The raw parameter types are joined to the name with underscores. An array keeps its []
        // suffix, and a method with no parameters is just its name. The Parameter overload gives
        // the same string as the reflective Method.
        assertEquals("addAll_int_java.util.Collection",
                ClassNameFormat.getMangledName(ArrayList.class.getMethod("addAll", int.class, java.util.Collection.class)));
        assertEquals("toArray_java.lang.Object[]", ClassNameFormat.getMangledName(ArrayList.class.getMethod("toArray", Object[].class)));
        assertEquals("clear", ClassNameFormat.getMangledName("clear", new ArrayList<>()));
        assertEquals("addAll_int_java.util.Collection", ClassNameFormat.getMangledName("addAll", Arrays.asList(
                new Parameter("index", TypeUtility.getSpecType(int.class)),
                new Parameter("c", TypeUtility.getSpecType(java.util.Collection.class)))));
    }
}
