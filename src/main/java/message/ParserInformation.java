package message;

import antlr.SpecParser.ConditionsContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What the parser read of a source file: its package, imports and the specified methods and
 * constructors of its top-level class.
 */
public class ParserInformation {

    private final String packageName;
    private final String className;
    private final List<String> imports = new ArrayList<>();
    private final List<String> staticImports = new ArrayList<>();
    private final List<Specification> specifications = new ArrayList<>();

    public ParserInformation(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * @return the qualified name of the top-level class
     */
    public String getQualifiedName() {
        return packageName.isEmpty() ? className : packageName + "." + className;
    }

    public List<String> getImports() {
        return imports;
    }

    public List<String> getStaticImports() {
        return staticImports;
    }

    public List<Specification> getSpecifications() {
        return specifications;
    }

    /**
     * The specification of a method or constructor; a section left out is null.
     */
    public static class Specification {

        public final String name;
        public final boolean constructor;
        public final List<String> parameterNames = new ArrayList<>();
        /** The parameters' types as written, without qualifier and generic arguments. */
        public final List<String> parameterTypes = new ArrayList<>();
        public final int line;
        public ConditionsContext preConditions;
        public ConditionsContext postConditions;

        public Specification(String name, boolean constructor, int line) {
            this.name = name;
            this.constructor = constructor;
            this.line = line;
        }

        /**
         * @return a problem of this specification, with the method and the line in the file
         */
        public String problem(int line, String text) {
            return name + ", line " + line + ": " + text;
        }
    }
}
