package testing.generation;

import format.ClassNameFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import manager.DataManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import support.GenerationSupport;

import symbol.table.generator.Accessor;
import symbol.table.generator.SymbolTable;

import testing.aquisition.structure.IfStatement;
import testing.aquisition.structure.Scope;
import testing.aquisition.structure.quantifier.QuantifierType;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.evaluation.ReflexiveContext;
import testing.generation.reflection.AccessibleObjectWrapper;
import testing.generation.reflection.ReflexiveSupportServices;

import type.TypeUtility;
import type.parse.SpecType;
import type.parse.data.SpecArray;
import type.parse.data.SpecBoolean;
import type.parse.data.SpecNumber;
import type.parse.data.SpecObject;

/**
 * FuncTest is responsible for the generation of the function tests for a
 * function in a java class
 */
public class FuncTest extends Scope
{
    private String functionName;
    /**
     * The indent is a shared cursor across all generators. Every method that opens a generated
     * block adds four spaces and must remove exactly four when it closes it, or every later line
     * is shifted.
     */
    private String indent;
    private SpecType returnType;
    private List<Parameter> parameters;
    private List<String> preConds = new ArrayList<>();

    private Collection<String> imports;
    private Collection<String> staticImports;
    private String assertCall;
    private Set<String> primes = new HashSet<>();
    private boolean hasReturn;
    private String fieldAccess;
    private SymbolTable symTable;
    private Set<String> old;
    private String setUp;
    private Class clazz;
    private Class[] parameterClasses;
    private Logger logger = LoggerFactory.getLogger(FuncTest.class);

    public FuncTest(String functionName, Collection<String> imports, Collection<String> staticImports, List<Parameter> parameters, SpecType type, SymbolTable symTable) {
        // A null name falls back to the formatted name of type, so type must not be null in that
        // case.
        if (functionName == null)
        {
            this.functionName = ClassNameFormat.getName(type, true);
        }
        else
        {
            this.functionName = functionName;
        }
        this.returnType = type;
        // A null parameter list becomes empty, so all loops and the generated code treat the
        // function as having no arguments.
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
        // The default is six spaces; setIndentLevel replaces it.
        this.indent = "      ";
        this.assertCall = "";
        this.hasReturn = false;
        this.fieldAccess = "";
        this.setUp = "";
        this.symTable = symTable;
        this.imports = imports;
        this.staticImports = staticImports;
        this.old = new HashSet<>();
        this.parameterClasses = new Class[this.parameters.size()];
        for (int index = 0; index < this.parameters.size(); index++)
        {
            this.parameterClasses[index] = this.parameters.get(index).getType().getRepresentedClass();
            // Registering each parameter in this scope lets conditions refer to it by id.
            super.addVariableDeclaration(parameters.get(index).getId(), parameters.get(index).getType());
        }
    }

    /**
     * This is for assigning the class for the current {@link FuncTest}.
     *
     * @param clazz The class to assign to the current {@link FuncTest}.
     */
    public void setClass(Class clazz)
    {
        this.clazz = clazz;
    }

    /**
     * This is for assigning the set of old variables/expressions for the current {@link FuncTest}.
     *
     * @param old The old variables/expressions to assign to the current {@link FuncTest}.
     */
    public void setOld(Set<String> old)
    {
        this.old = old;
    }

    /**
     * Sets a statement which starts the assertion for a post condition which ends with ");"
     * @param assertCall
     */
    public void setAssertCall(String assertCall)
    {
        this.assertCall = assertCall;
    }

    /**
     * Adds a field access in between the object and function {@code Dot Operator}
     * @param fieldAccess field that is to be accessed
     */
    public void setFieldAccess(String fieldAccess)
    {
        this.fieldAccess = fieldAccess;
    }

    /**
     * Sets some parameterless function call at the end of each test run
     * @param setUp
     */
    public void setSetUp(String setUp)
    {
        this.setUp = setUp;
    }

    public void setIndentLevel(int level)
    {
        // This replaces rather than adds to the current indent. Level counts spaces, so level 4
        // gives four spaces and 0 gives none.
        this.indent = "";
        for (int indPos = 0; indPos < level; indPos++)
        {
            this.indent = this.indent + " ";
        }
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public String getMangledName()
    {
        return ClassNameFormat.getMangledName(getFunctionName(), getParameters());
    }

    public List<Parameter> getParameters()
    {
        return parameters;
    }

    public Collection<String> getImports()
    {
        return imports;
    }

    public Collection<String> getStaticImports()
    {
        return staticImports;
    }

    public List<String> getPreconditions()
    {
        return preConds;
    }

    public void setPreConditions(List<String> preConds)
    {
        this.preConds = preConds;
    }

    /**
     * Sets whether function contains a return value
     * @param hasRet
     */
    public void setHasRet(boolean hasRet)
    {
        this.hasReturn = hasRet;
    }

    public void addPrime(String primeVar)
    {
        primes.add(primeVar);
    }

    @Override
    public SpecType getParameterType(String id)
    {
        for (Parameter parameter : parameters)
        {
            // The first parameter with a matching id wins; null is returned when no parameter has
            // this id.
            if (parameter.getId().equals(id))
            {
                return parameter.getType();
            }
        }
        return null;
    }

    public String generateFuncTests()
    {
        String tests = "";

        // Adds the declarations required for the test to execute.
        tests += getDeclarations();

        // The parameterClasses array and the quantifier and if flags are only declared when nested
        // scopes exist. They come before genTests because its loop body assigns and reads them.
        if (!getNestedScopes().isEmpty())
        {
            tests += getParameterClassesDeclaration();
            for (Scope scope : getNestedScopes())
            {
                // A top-level quantifier is wrapped in a global-scope quantifier so that its own
                // declarations are generated as well as those of its nested quantifiers.
                if (scope instanceof UniversalQuantifier)
                {
                    UniversalQuantifier universalQuantifier = new UniversalQuantifier(QuantifierType.GLOBAL_SCOPE);
                    universalQuantifier.addNestedScope(scope);
                    tests += getUniversalQuantifierDeclarations(universalQuantifier);
                }
                else
                {
                    tests += getUniversalQuantifierDeclarations(scope);
                }

                // This is called for every nested scope, not only for if statements, so each
                // nested scope gets an if_ flag named after its unique id.
                tests += getIfStatementDeclarations(scope);
            }
        }
        // Adds the individual function tests.
        tests += genTests();
        return tests;
    }

    /**
     * level is the parameter's position, giving testPoints_0, testPoints_1 and so on, which the
     * combinations and param_ assignments index by the same number.
     */
    private String getTestPointsDeclaration(Parameter parameter, int level)
    {
        String name = ClassNameFormat.getName(parameter.getType().getObjectClass());
        String testPointsDeclaration = this.indent + "List<" + name + "> testPoints_" + level + " = ";
        // Objects and arrays draw sample objects, while numbers and booleans draw sample
        // primitives. Both helpers take the argument list built below.
        if (parameter.getType() instanceof SpecObject || parameter.getType() instanceof SpecArray)
        {
            testPointsDeclaration += "javaTestUtility.getSampleObjects";
        }
        else if (parameter.getType() instanceof SpecNumber || parameter.getType() instanceof SpecBoolean)
        {
            testPointsDeclaration += "javaTestUtility.getSamplePrimitives";
        }

        testPointsDeclaration += "(testObj, methodId, \"" + parameter.getId() + "\", " + name + ".class";

        if (parameter.getType() instanceof SpecObject)
        {
            // One extra class literal is appended per generic argument, in declaration order.
            List<SpecObject> genericTypes = ((SpecObject) parameter.getType()).getGenericParameters();
            for (SpecObject genericType : genericTypes)
            {
                String genericName = ClassNameFormat.getName(genericType);
                testPointsDeclaration += ", " + genericName + ".class";
            }
        }
        testPointsDeclaration += ");\n";

        return testPointsDeclaration;
    }

    private String genTests()
    {
        String tests = "";
        // Generates the parameter declarations.
        for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++)
        {
            // param_i is declared outside the loop, so each combination only assigns it.
            tests += indent + ClassNameFormat.getName(parameters.get(parameterIndex).getType(), true) + " param_" + parameterIndex + ";\n";
        }

        // With no parameters there is no loop, and the call and assertions are emitted once.
        if (parameters.size() == 0)
        {
            tests += "\n";
        }

        // Generates the loop over all combinations of test points, assigning each parameter its test point.
        if (parameters.size() > 0)
        {
            tests += indent + "for(testComboIndex = 0; testComboIndex < combinations.length; testComboIndex++)\n";
            tests += indent + "{\n";
            // Opens the loop body. The matching four spaces are removed after setUp is emitted, so
            // the call, the scope tests and the assertions are all written one level deeper.
            indent = indent + "    ";
            for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++)
            {
                // Each row of combinations holds one index per parameter. Column i selects from
                // testPoints_i, so the column order must follow the parameter order used in
                // getCombinationsDeclaration.
                tests += indent + "param_" + parameterIndex + " = " + "testPoints_" + parameterIndex +
                         ".get(combinations[testComboIndex][" + parameterIndex + "]);\n";
            }
            tests += "\n";
        }

        // Generates the method call.
        tests += getMethodCall(indent, hasReturn);

        // Retrieves and loops through the post conditions, as well as nested expressions.
        Collection<String> postConditions = getCleanConditions(this.clazz, getPostconditions(), this);
        // Nested scope tests are emitted before this function's assertions, so the exists_,
        // forall_ and if_ flags they set are already updated when the conditions are asserted.
        for (Scope scope : getNestedScopes())
        {
            tests += getScopesTests(scope);
        }

        // Outputs an assertion for every post condition.
        for (String condition : postConditions)
        {
            // Each cleaned condition becomes the single argument of assertCall.
            tests += indent + assertCall + "(" + condition + ");\n";
        }

        if (!getNestedScopes().isEmpty())
        {
            tests += "\n";
        }
        // setUp runs after every combination, inside the loop. An empty setUp leaves a lone ";",
        // which is still a valid statement.
        tests += indent + setUp + ";\n";

        if (parameters.size() > 0)
        {
            // Closes the loop body by undoing the four spaces added when it was opened.
            indent = indent.substring(0, indent.length() - 4);
            tests += indent + "}\n";
        }
        return tests;
    }

    // <editor-fold defaultstate="collapsed" desc="Pre/Post Conditions">

    /**
     * getCleanConditions translates the Post Conditions through the SpecJexl transformation engine.
     * @param clazz         The class that the condition belongs too.
     * @param conditions    The conditions that need to be 'cleaned'.
     * @param scope         The scope instance for the given post condition.
     * @return cleanConditions  The post conditions that have been 'cleaned'.
     */
    private List<String> getCleanConditions(Class clazz, List<String> conditions, Scope scope)
    {
        List<String> cleanConditions = new ArrayList<>();

        // Null conditions give an empty list. Otherwise the results keep the input order, one per
        // condition.
        if (conditions == null)
        {
            return new ArrayList<>();
        }

        cleanConditions.addAll(conditions.stream().map(condition -> getCleanCondition(clazz, condition, scope)).collect(Collectors.toList()));
        return cleanConditions;
    }

    /**
     * This method will handle the actual cleaning of the post condition, as a result of the separation of concerns.
     * @param clazz         The class instance pertaining to the function that is currently being tested.
     * @param condition     The condition that is to be 'cleaned'.
     * @param scope         The current {@link Scope} that is being processed, used to extract information regarding the scope of local variables.
     * @return The cleaned condition, or the condition itself when the engine produced no message.
     */
    private String getCleanCondition(Class clazz, String condition, Scope scope)
    {
        // A new engine and context are created per condition, so each condition is resolved
        // against the scope passed here and its local variables.
        SpecJexlTransformationEngine specJexlGenerationEngine = new SpecJexlTransformationEngine();
        ReflexiveContext context = new ReflexiveContext(clazz, this.imports, this.staticImports, scope);

        // We need to remove the semi-colons from the post condition, as they interfere
        // with parsing the condition as a whole.
        condition = condition.replace(";", "");

        // We pass the condition down to the specJexl generation engine for the condition to be converted to an expression, whereby through
        // the call to {@link #getMessage}, we would receive the mangled post condition.
        SpecExpression expression = specJexlGenerationEngine.createExpression(context, condition);

        // An empty message means the engine produced no translation. The condition is then used as
        // it is, already stripped of semicolons.
        if (expression.getMessage().isEmpty())
        {
            return condition;
        }

        return expression.getMessage();
    }

    // </editor-fold>

    /**
     * Builds the declarations for the @old references, the return value, the method id, the test points and their combinations.
     * @return The declarations.
     */
    private String getDeclarations()
    {
        // Order matters here. The @old copies are taken before the call, methodId must be declared
        // before the test point lists that pass it, and combinations reads the sizes of those
        // lists.
        String declarations = getOldDeclarations();

        if (!declarations.isEmpty())
        {
            declarations += "\n";
        }

        if (parameters.size() > 0)
        {
            // Only declared when the combinations loop will be generated.
            declarations += indent + "int testComboIndex;\n";
        }

        if (hasReturn)
        {
            // ret is declared once, outside the loop, so every combination assigns the same
            // variable.
            declarations += "\n" + indent + GenerationSupport.getObjectType(returnType) + " ret;";
        }
        declarations += "\n";

        declarations += indent + "String methodId = \"" + ClassNameFormat.getMangledName(functionName, parameters) + "\";\n";

        for (int parameterIndex = 0; parameterIndex < parameters.size(); parameterIndex++)
        {
            declarations += getTestPointsDeclaration(parameters.get(parameterIndex), parameterIndex);
        }

        if (parameters.size() > 0)
        {
            declarations += getCombinationsDeclaration() + "\n\n";
        }

        return declarations;
    }

    /**
     * This will generate the declaration for the combinations needed for every class parameter.
     * @return The combination that is required.
     */
    private String getCombinationsDeclaration()
    {
        // For two parameters this yields "CombinationSupport.getCombinations(testPoints_0.size(),
        // testPoints_1.size());".
        String declaration = indent + "int[][] combinations = CombinationSupport.getCombinations(";
        for (int argIndex = 0; argIndex < parameters.size(); argIndex++)
        {
            if (argIndex > 0)
            {
                declaration += ", ";
            }
            declaration += "testPoints_" + argIndex + ".size()";
        }
        declaration += ");";
        return declaration;
    }

    /**
     * Some functions require that an in state of an object be maintained and compared to the out state.
     * This is so that the implementor can use the in state in their post condition (convention: @old in javadoc).
     *
     * For every field referenced as "@old", a temporary
     * variable is declared to store its @old value. This is to facilitate in
     * evaluation of the post-condition.
     *
     * @return The old declarations.
     */
    private String getOldDeclarations()
    {
        String oldDeclarations = "";

        ReflexiveSupportServices reflexiveSupport = DataManagerFactory.getServiceManager().getReflexiveSupportService();

        // Each @old name yields at most one declaration. "this" and names that are not fields of
        // clazz in the symbol table are skipped.
        for (String oldVar : old)
        {
            if (!oldVar.equals("this"))
            {
                if (symTable.getFieldType(clazz, oldVar) != null)
                {
                    SpecType type = symTable.getFieldType(clazz, oldVar);

                    oldDeclarations += indent + ClassNameFormat.getName(type, true) + " " + oldVar + " = ";

                    if (reflexiveSupport.isPublicField(type.getRepresentedClass(), oldVar))
                    {
                        // Primitives and Strings are copied by value. Other types are deep cloned,
                        // so changes the call makes to the field's object do not alter the
                        // captured @old value.
                        if (type.getRepresentedClass().isPrimitive() || (String.class.isAssignableFrom(type.getRepresentedClass())))
                        {
                            oldDeclarations += "testObj." + oldVar + ";\n";
                        }
                        else
                        {
                            oldDeclarations += "cloner.deepClone(testObj." + oldVar + ");\n";
                        }
                    }
                    else // We assume that it is non public, otherwise we would not be in this block.
                    {
                        String name = ClassNameFormat.getName(type.getObjectClass());
                        if (type.getRepresentedClass().isPrimitive() || (String.class.isAssignableFrom(type.getRepresentedClass())))
                        {
                            // This branch reads the field reflectively through getFieldValue,
                            // passing the field's object class.
                            oldDeclarations += "getFieldValue(testObj, \"" + oldVar + "\", " + name + ".class);\n";
                        }
                        else
                        {
                            oldDeclarations += "cloner.deepClone(getFieldValue(testObj, \"" + oldVar + "\", " + name + ".class));\n";
                        }
                    }
                }
            }
        }
        return oldDeclarations;
    }

    // <editor-fold defaultstate="collapsed" desc="Get Method Call">

    /**
     * This method will return the call of the tested method or constructor.
     * @param indent        The indent level that is to be added to the start of the method call.
     * @param hasReturn     Boolean to represent whether there is a return parameter.
     * @return The method call that has been appended with the given parameters.
     */
    private String getMethodCall(String indent, boolean hasReturn)
    {
        String methodCall = "";
        boolean constructor = false;

        // Without a class or parameters no call can be resolved, and the empty string means the
        // generated test makes no call.
        if (clazz == null || parameters == null)
        {
            logger.warn("Unable to retrieve class information, class or parameters were null");
            return "";
        }

        AccessibleObjectWrapper accessibleObject = null;
        List<Class<?>> parameterClasses = TypeUtility.getParameterClasses(this.parameters);

        // Try to retrieve the method from the class, whereby if it cannot be retrieved, we assume that it is a constructor.
        Optional<Method> methodOptional = ReflexiveSupportServices.getMethod(clazz, functionName, parameterClasses);
        // A method with this name and these parameter classes takes precedence. A constructor is
        // only looked up when no such method exists.
        if (methodOptional.isPresent())
        {
            accessibleObject = new AccessibleObjectWrapper(methodOptional.get());
        }
        else
        {
            // Try to retrieve the constructor, which will allow us generate a call which involves a constructor.
            Optional<Constructor> constructorOptional = ReflexiveSupportServices.getConstructor(clazz, functionName, parameterClasses);
            if (constructorOptional.isPresent())
            {
                accessibleObject = new AccessibleObjectWrapper(constructorOptional.get());
                constructor = true;
            }
        }

        // When neither is found, a warning is logged and no call is emitted, but the rest of the
        // test is still generated.
        if (accessibleObject == null)
        {
            logger.warn("Unable to retrieve method or constructor: " + this.functionName);
            return "";
        }

        // Determine whether the accessor is public, whereby we can generate the method call by referencing the test object,
        // otherwise the call is made through reflection.
        if (ReflexiveSupportServices.getAccessor(accessibleObject.getModifiers()) == Accessor.PUBLIC)
        {
            // Public members are called directly. A constructor becomes "new name(...)", while a
            // method is prefixed by fieldAccess, which is placed before the name with no separator
            // added.
            methodCall += indent;

            if (hasReturn)
            {
                methodCall += "ret = ";
            }

            if (constructor)
            {
                methodCall += "new ";
            }
            else
            {
                methodCall += this.fieldAccess;
            }

            methodCall += this.functionName + "(";

            // The arguments are param_0 to param_{n-1}, comma separated with none after the last.
            for (int argIndex = 0; argIndex < parameters.size(); argIndex++)
            {
                methodCall += "param_" + argIndex;

                if (argIndex != parameters.size() - 1)
                {
                    methodCall += ", ";
                }
            }
            methodCall += ");\n";
        }
        else
        {
            // Non-public members go through reflection, with the values and their classes passed
            // as two arrays in parameter order.
            methodCall += indent + "Object[] paramValues = {";

            for (int argIndex = 0; argIndex < this.parameters.size(); argIndex++)
            {
                methodCall += "param_" + argIndex;

                if (argIndex != this.parameters.size() - 1)
                {
                    methodCall += ", ";
                }
            }
            methodCall += "};\n";

            methodCall += indent + "Class[] paramClasses = {";

            for (int index = 0; index < this.parameters.size(); index++)
            {
                methodCall += ClassNameFormat.getName(this.parameters.get(index).getType(), false) + ".class";

                if (index != this.parameters.size() - 1)
                {
                    methodCall += ", ";
                }
            }
            methodCall += "};\n\n";

            // The result is assigned to ret only when the function returns a value.
            if (hasReturn)
            {
                methodCall += indent + "ret = ";
            }
            else
            {
                methodCall += indent;
            }

            methodCall += "javaTestUtility.getMethodValue(testObj, \"" + this.functionName + "\", paramValues, paramClasses);\n";
        }
        return methodCall;
    }

    public SpecType getReturnType()
    {
        return returnType;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Scopes Tests">

    /**
     * This method will return the test for a nested scope of the current {@link FuncTest}.
     *
     * @param scope The current implementation for the body of {@link FuncTest}.
     * @return A string representation of the test for the given scope.
     */
    private String getScopesTests(Scope scope)
    {
        if (scope instanceof UniversalQuantifier)
        {
            return getUniversalQuantifierTest((UniversalQuantifier) scope);
        }
        if (scope instanceof IfStatement)
        {
            // Each check of an if starts from true, as its assignments only "and" onto it.
            return indent + "if_" + scope.getUniqueId() + " = true;\n" + getIfStatementTest((IfStatement) scope);
        }
        else if (scope instanceof FuncTest)
        {
            // A nested function test contributes nothing to this test.
            return "";
        }
        else
        {
            // Any other kind of scope cannot be generated.
            throw new UnsupportedOperationException();
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Universal Quantifier">

    /**
     * This will return the universal quantifier as a string representation.
     *
     * @param universalQuantifier The UniversalQuantifier that needs to be accessed.
     * @return The universalQuantifier that has been appended with the relevant information.
     */
    private String getUniversalQuantifierTest(UniversalQuantifier universalQuantifier)
    {
        // This is the same index as in getUniversalQuantifierDeclarations, and both are computed
        // from this, so the loop iterates the list declared there.
        int index = this.getUniversalQuantifierIndex(this, universalQuantifier);
        Parameter parameter = universalQuantifier.getParameter();
        String test = indent + "for(" + parameter.getType() + " " + parameter.getId() + " : " + getUniversalQuantifierName(universalQuantifier, index) + ")\n";
        Collection<String> postConditions = getCleanConditions(clazz, universalQuantifier.getPostconditions(), universalQuantifier);

        test += indent + "{\n";
        // The loop body is one level deeper; this is undone after the accumulating lines.
        indent = indent + "    ";

        // Without post conditions, the guard conditions are accumulated instead.
        if (postConditions.isEmpty())
        {
            postConditions = universalQuantifier.getGuard();
        }

        String id;
        if (universalQuantifier.getQuantifierType() == QuantifierType.EXISTS)
        {
            id = "exists_";
        }
        else
        {
            id = "forall_";
        }
        // The flag name matches the boolean declared by getUniversalQuantifierDeclarations for the
        // same unique id.
        id += universalQuantifier.getUniqueId();

        // Each run of the loop starts from the result's initial value: false for exists, true for forall.
        test = indent.substring(0, indent.length() - 4) + id + " = " + (universalQuantifier.getQuantifierType() != QuantifierType.EXISTS) + ";\n" + test;

        // The nested scopes come first, as the post conditions read their results.
        if (universalQuantifier.getNestedScopes() != null)
        {
            for (Scope scope : universalQuantifier.getNestedScopes())
            {
                test += getScopesTests(scope);
            }
        }

        for (String postCondition : postConditions)
        {
            // Exists ORs each condition into the flag and forall ANDs it. Over values a and b with
            // condition c, forall_<id> ends as true && c(a) && c(b).
            if (universalQuantifier.getQuantifierType() == QuantifierType.EXISTS)
            {
                test += indent + id + " = " + id + " || (" + postCondition + ");\n";
            }
            else
            {
                test += indent + id + " = " + id + " && (" + postCondition + ");\n";
            }
        }

        indent = indent.substring(0, indent.length() - 4);
        test += indent + "}\n";

        // Sub-expressions are not asserted on their own; their flag is read by the enclosing
        // condition.
        if (!universalQuantifier.isSubExpression())
        {
            test += indent + assertCall + "(" + id + ");\n";
        }

        return test;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="If Statements">

    /**
     * This will return the if statement as a string representation. Should the guard of the ifStatement be undefined,
     * this will be viewed as a IFF statement.
     * @param ifStatement     The ifStatement that needs to be accessed.
     * @return The ifStatement that has been appended with the relevant information.
     */
    private String getIfStatementTest(IfStatement ifStatement)
    {
        StringBuilder test = new StringBuilder();

        // A null guard means the then and else conditions must hold together or not at all.
        if (ifStatement.getGuard() == null)
        {
            return getIFFStatementTest(ifStatement);
        }
        else
        {
            // The guard is cleaned against the if statement's scope, and the branch conditions
            // against their own branch scopes.
            String cleanGuard = getCleanCondition(clazz, ifStatement.getGuard(), ifStatement);

            test.append(indent).append("if(").append(cleanGuard).append(")\n");

            // Start the Then Block.
            test.append(indent).append("{\n");
            indent = indent + "    ";

            // Both branches AND into the same if_ flag, so a failing condition in whichever branch
            // ran leaves it false.
            test.append(getConditionalAssertions(ifStatement.getThenConditions()));

            indent = indent.substring(0, indent.length() - 4);
            test.append(indent).append("}\n");

            // Start the Else Block.
            test.append(indent).append("else\n");
            test.append(indent).append("{\n");
            indent = indent + "    ";

            test.append(getConditionalAssertions(ifStatement.getElseConditions()));

            indent = indent.substring(0, indent.length() - 4);
            test.append(indent).append("}\n");

            // Only a top-level if statement asserts its flag after both branches.
            if (!ifStatement.isSubExpression())
            {
                test.append(indent + assertCall + "(if_" + ifStatement.getUniqueId() + ");\n");
            }
        }

        return test.toString();
    }

    /**
     * This method will build the assertions for the post conditions of a given {@link Scope} block (Then, Else).
     * @param scope The {@link Scope} whose post conditions are to be asserted.
     * @return The assignments, which will appear as "if_id= if_id && (condition);".
     */
    private String getConditionalAssertions(Scope scope)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (String condition : scope.getPostconditions())
        {
            condition = getCleanCondition(clazz, condition, scope);
            // Then and else scopes are children of the if statement, so the flag is named after
            // the parent's id.
            stringBuilder.append(indent).append("if_").append(scope.getParent().getUniqueId()).append("=")
                         .append("if_" + scope.getParent().getUniqueId() + " && (").append(condition).append(");\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Handles If And Only If (IFF) Statements.
     * @param ifStatement     The ifStatement that needs to be accessed.
     * @return The ifStatement that has been appended with the relevant information.
     */
    private String getIFFStatementTest(IfStatement ifStatement)
    {
        StringBuilder test = new StringBuilder();
        // Both sides are cleaned against the if statement's scope rather than their branch scopes.
        List<String> thenConditions = getCleanConditions(this.clazz, ifStatement.getThenConditions().getPostconditions(), ifStatement);
        List<String> elseConditions = getCleanConditions(this.clazz, ifStatement.getElseConditions().getPostconditions(), ifStatement);

        // If the guard of the if statement is null, we need to approach this from two angles: IF and ONLY IF. Specifically, we need to verify that
        // if the guard is true, that if_0 (the proxy for determining whether the post conditions have passed/failed depending on the guard)
        // also holds.
        test.append(indent).append("if(");

        // Generates the first portion of the IFF statement, i.e. "(then_pc_1 && then_pc_2)".
        for (int index = 0; index < thenConditions.size(); index++)
        {
            test.append(thenConditions.get(index));
            if (index < thenConditions.size() - 1)
            {
                test.append(" && ");
            }
        }
        test.append(")\n");
        test.append(indent).append("{\n");
        indent = indent + "    ";

        // Generates the body of the first portion.
        for (String condition : elseConditions)
        {
            // When all then conditions hold, every else condition must hold too. The second block
            // checks the reverse. With then A and else B, the flag stays true only when A and B
            // are both true or both false.
            test.append(indent)
                    .append("if_" + ifStatement.getUniqueId() + " = if_" + ifStatement.getUniqueId() + " && ")
                    .append("(").append(condition).append(");\n");
        }

        indent = indent.substring(0, indent.length() - 4);
        test.append(indent).append("}\n");
        test.append(indent).append("if(");

        // Generates the second portion of the IFF statement, i.e. "(else_pc_1 && else_pc_2)".
        for (int index = 0; index < elseConditions.size(); index++)
        {
            test.append(elseConditions.get(index));
            if (index < elseConditions.size() - 1)
            {
                test.append(" && ");
            }
        }
        test.append(")\n");
        test.append(indent).append("{\n");
        indent = indent + "    ";

        for (String condition : thenConditions)
        {
            test.append(indent)
                    .append("if_" + ifStatement.getUniqueId() + " = if_" + ifStatement.getUniqueId() + " && ")
                    .append("(").append(condition).append(");\n");
        }

        indent = indent.substring(0, indent.length() - 4);
        test.append(indent).append("}\n");

        // IFF emits no nested scopes; they are only reported.
        if (ifStatement.getNestedScopes() != null && !ifStatement.getNestedScopes().isEmpty())
        {
            logger.warn("Cannot nest expressions within IFF");
        }

        // Only a top-level IFF asserts its flag.
        if (!ifStatement.isSubExpression())
        {
            test.append(indent + assertCall + "(if_" + ifStatement.getUniqueId() + ");\n");
        }

        return test.toString();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Universal/Local Declarations">

    /**
     * This will retrieve the universal quantifier declarations, by using the state of the current test's scopes.
     *
     * @param quantifierHolder The {@link Scope} whose nested quantifiers are declared.
     * @return The declarations.
     */
    private String getUniversalQuantifierDeclarations(Scope quantifierHolder)
    {
        if (quantifierHolder == null)
        {
            logger.warn("Unable to retrieve information about universal quantifiers");
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (UniversalQuantifier nestedQuantifier : quantifierHolder.getNestedQuantifiers(quantifierHolder))
        {
            int index = this.getUniversalQuantifierIndex(this, nestedQuantifier);
            stringBuilder.append(this.indent + "List<" + ClassNameFormat.getName(nestedQuantifier.getParameter().getObjectClass()) + "> " + getUniversalQuantifierName(nestedQuantifier, index) +
                                         " = javaTestUtility.getUniversalValues(testObj, methodId, " + index + ");\n");

            if (nestedQuantifier.getQuantifierType() == QuantifierType.EXISTS)
            {
                stringBuilder.append(this.indent + "boolean exists_" + nestedQuantifier.getUniqueId() + " = false;\n");
            }
            else
            {
                stringBuilder.append(this.indent + "boolean forall_" + nestedQuantifier.getUniqueId() + " = true;\n");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * This will retrieve the if statement declarations.
     * @param ifStatement  The {@link Scope} whose if statements are declared.
     * @return The declarations.
     */
    private String getIfStatementDeclarations(Scope ifStatement)
    {
        if (ifStatement == null)
        {
            logger.warn("Unable to retrieve information about ifStatement quantifiers");
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Declares a flag for the given scope whatever its kind, then one for each nested if
        // statement, recursively.
        stringBuilder.append(indent + "boolean if_" + ifStatement.getUniqueId() + " = true;\n");
        for (IfStatement nestedIfStatement : ifStatement.getNestedIfStatements(ifStatement))
        {
            stringBuilder.append(getIfStatementDeclarations(nestedIfStatement));
        }

        return stringBuilder.toString();
    }

    private int getNumberQuantifiers(Scope universalQuantifier)
    {
        // Counts the given scope itself plus all nested quantifiers, so a scope holding two
        // quantifiers without further nesting gives 3.
        int count = 1;
        if (universalQuantifier.getNestedQuantifiers(universalQuantifier) != null)
        {
            for (UniversalQuantifier successor : universalQuantifier.getNestedQuantifiers(universalQuantifier))
            {
                count += getNumberQuantifiers(successor);
            }
        }
        return count;
    }

    // </editor-fold>

    /**
     * This returns the declaration of a Class array with the classes of all the function tests parameters.
     * @return The declaration of the array of classes.
     */
    private String getParameterClassesDeclaration()
    {
        StringBuilder declaration = new StringBuilder(indent);
        declaration.append("Class[] parameterClasses = {");

        for (Parameter parameter : this.getParameters())
        {
            Class clazz = parameter.getType().getRepresentedClass();
            // Primitive classes use their plain name, for example int.class.
            if (clazz.isPrimitive())
            {
                declaration.append(clazz.getName()).append(".class");
            }
            else
            {
                declaration.append(ClassNameFormat.getName(parameter.getType(), false)).append(".class");
            }
            declaration.append(",");
        }

        // Drops the comma after the last class. With no parameters there is no comma, and the
        // result is an empty array.
        if (declaration.lastIndexOf(",") > -1)
        {
            return declaration.substring(0, declaration.lastIndexOf(",")) + "};\n";
        }
        return declaration + "};\n";
    }

    // <editor-fold defaultstate="collapsed" desc="Helper Methods">

    /**
     * This will return the index of the UniversalQuantifier, based on it's position in the {@link Scope} that was passed.
     *
     * @param container         The scope body which will contain the index.
     * @param universalQuantifier The universalQuantifier that is to be determined.
     * @return The index of the given {@link UniversalQuantifier} within the {@link Scope}.
     */
    private int getUniversalQuantifierIndex(Scope container, UniversalQuantifier universalQuantifier)
    {
        // The index is the position among the container's nested scopes, plus the offset inside
        // the containing scope. A quantifier at position 1 within the scope at position 2 gives 3.
        // The result is -1 when it is not found.
        if (container.equals(universalQuantifier))
        {
            return 0;
        }

        for (int index = 0; index < container.getNestedScopes().size(); index++)
        {
            if (container.getNestedScopes().get(index).equals(universalQuantifier))
            {
                return index;
            }
            else if (containsUniversalQuantifier(container.getNestedScopes().get(index), universalQuantifier))
            {
                return index + getUniversalQuantifierIndex(container.getNestedScopes().get(index), universalQuantifier);
            }
        }
        return -1;
    }

    /**
     * This will determine whether universal quantifier instance is nested within the supplied Scope instance.
     *
     * @param container         The scope body which needs to be searched.
     * @param universalQuantifier The universalQuantifier that is to be determined.
     * @return true if found within container, alternatively false.
     */
    private boolean containsUniversalQuantifier(Scope container, UniversalQuantifier universalQuantifier)
    {
        // Depth-first search through all nested scopes, comparing with equals.
        for (Scope scope : container.getNestedScopes())
        {
            if (scope.equals(universalQuantifier))
            {
                return true;
            }
            else if (containsUniversalQuantifier(scope, universalQuantifier))
            {
                return true;
            }
        }
        return false;
    }

    private String getUniversalQuantifierName(UniversalQuantifier universalQuantifier, int index)
    {
        // A parameter id "x" at index 2 gives "xs_2".
        return universalQuantifier.getParameter().getId() + "s_" + index;
    }

    // </editor-fold>
}
