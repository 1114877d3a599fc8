/*
 * Checks each parsed specification of a source file against its compiled class, reports every
 * mismatch into one shared Message, and builds a FuncTest for each method or constructor it finds.
 * call loads the class through the reflexive support service, then for each Specification looks up
 * the Executable by name and parameter type names and builds its test. Building splits the pre-
 * and post-conditions into conjuncts and rewrites each into test text, while quantifiers and ifs
 * become nested scopes. The fields specification, funcTest, old and post hold the state of the one
 * specification in progress, so the helper methods rely on the order in which call and
 * createFuncTest invoke them.
 */
package antlr.service;

import antlr.SpecParser.AndExprContext;
import antlr.SpecParser.ConditionsContext;
import antlr.SpecParser.ExprContext;
import antlr.SpecParser.IfExprContext;
import antlr.SpecParser.IffExprContext;
import antlr.SpecParser.MemberExprContext;
import antlr.SpecParser.NameContext;
import antlr.SpecParser.PrimaryExprContext;
import antlr.SpecParser.PrimedNameContext;
import antlr.SpecParser.QuantifierContext;
import antlr.SpecParser.ThisContext;
import antlr.SpecParser.TypeContext;

import com.google.common.primitives.Primitives;

import java.io.File;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import manager.DataManagerFactory;

import message.Message;
import message.ParserInformation;
import message.ParserInformation.Specification;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import symbol.table.generator.SymbolTable;

import testing.aquisition.structure.IfStatement;
import testing.aquisition.structure.Scope;
import testing.aquisition.structure.quantifier.QuantifierType;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.SpecJexlTransformationEngine;
import testing.generation.TestInformation;
import testing.generation.evaluation.ReflexiveContext;

import type.TypeUtility;
import type.parse.SpecType;

/**
 * Checks the specifications of a source file against its compiled class and builds a FuncTest for each
 * specified method or constructor.
 */
public class AntlrValidatorService implements Callable<Message<TestInformation>> {

    private final File rootDirectory;
    private final File file;
    private final SymbolTable symbolTable;
    private final Message<ParserInformation> parserMessage;

    /**
     * Created in call; problem() adds each validation problem to it, after the parser's problems.
     */
    private Message<TestInformation> message;
    private Class<?> clazz;
    /**
     * The qualified name of the file's class is kept first, then the file's imports; this same
     * list object is handed to the TestInformation.
     */
    private List<String> imports = new ArrayList<>();
    private List<String> staticImports;

    // The specification being validated
    private Specification specification;
    /**
     * The FuncTest being built; checkField adds primed fields to it.
     */
    private FuncTest funcTest;
    /**
     * Fields read without a prime in the postconditions, whose values from before the call the
     * test has to keep.
     */
    private Set<String> old;
    /**
     * True only while postconditions are processed; old and primed names are recorded only then.
     */
    private boolean post;

    public AntlrValidatorService(File rootDirectory, File file, SymbolTable symbolTable,
            Message<ParserInformation> parserMessage) {
        this.rootDirectory = rootDirectory;
        this.file = file;
        this.symbolTable = symbolTable;
        this.parserMessage = parserMessage;
    }

    @Override
    public Message<TestInformation> call() throws Exception {
        ParserInformation information = parserMessage.getData();
        List<FuncTest> funcTests = new ArrayList<>();
        // The TestInformation wraps imports and funcTests before they are filled; both lists are
        // filled in place below, so the returned message sees the final contents.
        message = new Message<>(file, new TestInformation(file, imports, funcTests));
        parserMessage.getProblems().forEach(message::addProblem);
        // Without parser data only the copied problems are returned, with an empty import list and
        // no tests.
        if (information == null) {
            return message;
        }
        // The qualified name must come first: the problem text below and the test writer both read
        // it as imports.get(0).
        imports.add(information.getQualifiedName());
        imports.addAll(information.getImports());
        staticImports = information.getStaticImports();
        try {
            // get() waits for the class to load; a load that fails ends the call with one problem,
            // and no specification is checked.
            clazz = DataManagerFactory.getServiceManager().getReflexiveSupportService()
                    .getClassLoaderClass(file.getCanonicalPath(), imports).get();
        } catch (ExecutionException e) {
            message.addProblem("the compiled class " + imports.get(0) + " can't be found below " + rootDirectory);
            return message;
        }
        // A specification whose executable is not found gets a problem and no FuncTest, and the
        // remaining ones are still processed.
        for (Specification specification : information.getSpecifications()) {
            this.specification = specification;
            Executable executable = getExecutable();
            if (executable == null) {
                problem(specification.line, "the compiled class " + clazz.getName() + " has no such "
                        + (specification.constructor ? "constructor" : "method"));
            } else {
                funcTests.add(createFuncTest(executable));
            }
        }
        return message;
    }

    /**
     * @return the method or constructor of the compiled class that has the specification's name and parameter types
     */
    private Executable getExecutable() {
        // Constructors are compared by parameters alone, because the name test below is skipped
        // for them.
        Executable[] executables = specification.constructor ? clazz.getDeclaredConstructors() : clazz.getDeclaredMethods();
        for (Executable executable : executables) {
            if ((specification.constructor || executable.getName().equals(specification.name))
                    && executable.getParameterCount() == specification.parameterTypes.size()
                    && executable.getGenericParameterTypes().length == executable.getParameterCount()) {
                boolean matches = true;
                for (int index = 0; index < executable.getParameterCount(); index++) {
                    Type type = executable.getGenericParameterTypes()[index];
                    // A type variable parameter is compared by its variable name, e.g. T; any
                    // other by its raw simple name, e.g. List<String> as List and int[] as int[].
                    String name = type instanceof TypeVariable ? ((TypeVariable<?>) type).getName()
                            : executable.getParameterTypes()[index].getSimpleName();
                    // Once false, matches stays false; the loop goes on to the end without
                    // stopping early.
                    matches = matches && name.equals(specification.parameterTypes.get(index));
                }
                if (matches) {
                    return executable;
                }
            }
        }
        // Null tells call to report that there is no such method or constructor.
        return null;
    }

    private FuncTest createFuncTest(Executable executable) {
        List<Parameter> parameters = new ArrayList<>();
        for (int index = 0; index < executable.getParameterCount(); index++) {
            parameters.add(new Parameter(specification.parameterNames.get(index),
                    TypeUtility.getSpecType(executable.getGenericParameterTypes()[index])));
        }
        // A constructor's result is an instance of the class; a void method gets null, which also
        // sets hasRet to false.
        SpecType<?> returnType = TypeUtility.getSpecType(clazz);
        if (executable instanceof Method) {
            Method method = (Method) executable;
            returnType = method.getReturnType() == void.class ? null : TypeUtility.getSpecType(method.getGenericReturnType());
        }
        // A constructor's test has no function name.
        funcTest = new FuncTest(specification.constructor ? null : specification.name, imports, staticImports, parameters,
                returnType, symbolTable);
        funcTest.setClass(clazz);
        funcTest.setHasRet(returnType != null);
        // old starts empty for each specification, so fields from an earlier one are not carried
        // over.
        old = new HashSet<>();

        // With post false, names in the preconditions are only checked, never recorded in old or
        // as primes.
        post = false;
        Scope preScope = new Scope();
        preScope.setParent(funcTest);
        // getText runs only to check names and to add the conjunct's quantifiers and ifs to
        // preScope; the stored text is the plain source, since a replacement that always returns
        // null leaves every node as written.
        funcTest.setPreConditions(getConjuncts(specification.preConditions).stream()
                .map(conjunct -> {
                    getText(conjunct, preScope);
                    return SpecJexlTransformationEngine.rewrite(conjunct, node -> null);
                }).collect(Collectors.toList()));

        post = true;
        List<String> postconditions = new ArrayList<>();
        for (ExprContext conjunct : getConjuncts(specification.postConditions)) {
            // A top-level if, iff or quantifier conjunct becomes a nested scope of funcTest
            // instead of a text postcondition.
            ParserRuleContext scopeNode = conjunct instanceof IfExprContext || conjunct instanceof IffExprContext ? conjunct : null;
            if (conjunct instanceof PrimaryExprContext && ((PrimaryExprContext) conjunct).primary() instanceof QuantifierContext) {
                scopeNode = ((PrimaryExprContext) conjunct).primary();
            }
            if (scopeNode == null) {
                // Any other conjunct becomes text, with each inner quantifier or if replaced by
                // its variable and added to funcTest.
                postconditions.add(getText(conjunct, funcTest));
            } else {
                funcTest.addNestedScope(createScope(scopeNode, funcTest));
            }
        }
        // Set only after the loop, so that old holds the fields from every postcondition.
        funcTest.setOld(old);
        funcTest.setPostconditions(postconditions);
        return funcTest;
    }

    /**
     * @return the top-level conjuncts of a section
     */
    private List<ExprContext> getConjuncts(ConditionsContext conditions) {
        List<ExprContext> conjuncts = new ArrayList<>();
        // A section that was left out gives no conjuncts.
        if (conditions != null) {
            conditions.expr().forEach(condition -> conjuncts.addAll(getConjuncts(condition)));
        }
        return conjuncts;
    }

    private List<ExprContext> getConjuncts(ExprContext condition) {
        List<ExprContext> conjuncts = new ArrayList<>();
        // Nested ands are split recursively, e.g. a && (b && c) gives [a, b, c]; an or or any
        // other expression stays one conjunct.
        if (condition instanceof AndExprContext) {
            conjuncts.addAll(getConjuncts(((AndExprContext) condition).expr(0)));
            conjuncts.addAll(getConjuncts(((AndExprContext) condition).expr(1)));
        } else {
            conjuncts.add(condition);
        }
        return conjuncts;
    }

    /**
     * @return the condition's text, each quantifier or if in it replaced by its result variable and added to owner
     */
    private String getText(ParserRuleContext condition, Scope owner) {
        // rewrite asks visit about each node from the top down; a text from visit replaces the
        // node, and null makes rewrite go on into its children.
        return SpecJexlTransformationEngine.rewrite(condition, node -> visit(node, owner));
    }

    private String visit(ParserRuleContext node, Scope owner) {
        if (node instanceof QuantifierContext) {
            UniversalQuantifier quantifier = (UniversalQuantifier) createScope(node, owner);
            quantifier.setSubExpression(true);
            owner.addNestedScope(quantifier);
            // The variable name joins the kind and the scope's id, e.g. forall_7 for a universal
            // quantifier with id 7.
            return (quantifier.getQuantifierType() == QuantifierType.EXISTS ? "exists_" : "forall_") + quantifier.getUniqueId();
        } else if (node instanceof IfExprContext || node instanceof IffExprContext) {
            IfStatement ifStatement = (IfStatement) createScope(node, owner);
            ifStatement.setSubExpression(true);
            owner.addNestedScope(ifStatement);
            return "if_" + ifStatement.getUniqueId();
        }
        // Any other node has its names checked and yields null, so rewrite still descends and its
        // nested nodes are checked and replaced too.
        checkNames(node, new ReflexiveContext(clazz, imports, staticImports, owner), owner);
        return null;
    }

    /**
     * Builds a quantifier, or an if (iff: with no guard); a quantifier or if in an if's parts goes to owner.
     */
    private Scope createScope(ParserRuleContext node, Scope owner) {
        if (node instanceof QuantifierContext) {
            QuantifierContext context = (QuantifierContext) node;
            // Only the keyword forall gives FORALL; any other quantifier keyword gives EXISTS.
            QuantifierType type = context.QUANTIFIER().getText().equals("forall") ? QuantifierType.FORALL : QuantifierType.EXISTS;
            UniversalQuantifier quantifier = new UniversalQuantifier(type, context.ID().getText(),
                    getSpecType(context.type(), owner), new ArrayList<>(), new ArrayList<>());
            // The parent is set before the guard and body are read, so the quantifier is already
            // linked to owner when names in them are checked against it.
            quantifier.setParent(owner);
            // The guard and body are rewritten with the quantifier as owner, so quantifiers nested
            // in them become its children.
            getConjuncts(context.expr(0)).forEach(conjunct -> quantifier.getGuard().add(getText(conjunct, quantifier)));
            getConjuncts(context.expr(1)).forEach(conjunct -> quantifier.getPostconditions().add(getText(conjunct, quantifier)));
            return quantifier;
        }
        Scope thenScope = new Scope();
        Scope elseScope = new Scope();
        IfStatement ifStatement;
        List<ExprContext> parts;
        if (node instanceof IfExprContext) {
            parts = ((IfExprContext) node).expr();
            // For an if, the first part is the condition; after subList, parts holds the then part
            // and an optional else part, as an iff's parts do.
            ifStatement = new IfStatement(getText(parts.get(0), owner), thenScope, elseScope);
            parts = parts.subList(1, parts.size());
        } else {
            parts = ((IffExprContext) node).expr();
            ifStatement = new IfStatement(null, thenScope, elseScope);
        }
        getConjuncts(parts.get(0)).forEach(conjunct -> thenScope.getPostconditions().add(getText(conjunct, owner)));
        // Without a second part the else scope stays empty.
        if (parts.size() > 1) {
            getConjuncts(parts.get(1)).forEach(conjunct -> elseScope.getPostconditions().add(getText(conjunct, owner)));
        }
        thenScope.setParent(ifStatement);
        elseScope.setParent(ifStatement);
        ifStatement.setParent(owner);
        return ifStatement;
    }

    private SpecType<?> getSpecType(TypeContext type, Scope owner) {
        // The identifiers are joined by dots, e.g. java, util, List gives java.util.List.
        String name = type.ID().stream().map(ParseTree::getText).collect(Collectors.joining("."));
        // Primitive names such as int are matched against Guava's list of primitive classes first;
        // any other name is resolved in the class's context.
        Class<?> typeClass = Primitives.allPrimitiveTypes().stream().filter(primitive -> primitive.getName().equals(name))
                .findFirst().orElseGet(() -> new ReflexiveContext(clazz, imports, staticImports, owner).getClass(name));
        if (typeClass == null) {
            problem(type.start.getLine(), "unknown type " + name);
            // An unknown type is reported and replaced by Object, so the quantifier can still be
            // built.
            typeClass = Object.class;
        }
        for (ParseTree child : type.children) {
            // Each [ token adds one array dimension, e.g. int [ ] [ ] gives int[][].
            typeClass = child.getText().equals("[") ? typeClass.arrayType() : typeClass;
        }
        return TypeUtility.getSpecType(typeClass);
    }

    /**
     * Reports a name that the context can't resolve, and notes the fields named in the post-conditions.
     */
    private void checkNames(ParserRuleContext node, ReflexiveContext context, Scope scope) {
        if (node instanceof NameContext) {
            NameContext name = (NameContext) node;
            // For a call only the method name is checked; its arguments are visited later by
            // rewrite.
            if (name.arguments() != null) {
                checkMethod(context, name.ID());
            } else if (!context.isKnown(name.getText())) {
                problem(name.start.getLine(), "unknown name " + name.getText());
            } else if (post && scope.getParameterType(name.getText()) == null && context.getFieldType(name.getText()) != null) {
                old.add(name.getText());
            }
        } else if (node instanceof PrimedNameContext) {
            // A primed name must be a field.
            checkField(context, ((PrimedNameContext) node).ID(), true);
        } else if (node instanceof MemberExprContext && ((MemberExprContext) node).expr() instanceof PrimaryExprContext
                && ((PrimaryExprContext) ((MemberExprContext) node).expr()).primary() instanceof ThisContext) {
            // Only members of this are checked; members of other expressions are left alone.
            MemberExprContext member = (MemberExprContext) node;
            if (member.arguments() != null) {
                checkMethod(context, member.ID());
            } else {
                checkField(context, member.ID(), member.PRIME() != null);
            }
        }
    }

    private void checkMethod(ReflexiveContext context, TerminalNode name) {
        if (!context.hasMethod(name.getText())) {
            problem(name.getSymbol().getLine(), "unknown method " + name.getText());
        }
    }

    private void checkField(ReflexiveContext context, TerminalNode name, boolean primed) {
        if (context.getFieldType(name.getText()) == null) {
            // The problem is reported in both sections; names are recorded only while
            // postconditions are processed.
            problem(name.getSymbol().getLine(), "unknown field " + name.getText());
        } else if (post && primed) {
            // A primed field is read after the call.
            funcTest.addPrime(name.getText());
        } else if (post) {
            // An unprimed this.field is read before the call.
            old.add(name.getText());
        }
    }

    private void problem(int line, String text) {
        // The specification's name and the given line are put in front of the text.
        message.addProblem(specification.problem(line, text));
    }
}
