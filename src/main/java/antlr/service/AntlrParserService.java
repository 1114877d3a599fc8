/*
 * Parses one Java 17 source file with JavaParser and records the package, the class name and the
 * plain and static imports of its primary type, or of its first type, in a ParserInformation
 * wrapped in a Message. Each method or constructor of that type with a javadoc has its javadoc
 * text, up to the first block tag, split into pre: and post: sections. Each section is parsed with
 * the ANTLR SpecParser, and syntax errors become problems on the same Message, carrying the file's
 * line numbers. A specification is kept only when it has at least one section and every non-blank
 * section parsed without error.
 */
package antlr.service;

import antlr.SpecLexer;
import antlr.SpecParser;
import antlr.SpecParser.ConditionsContext;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ParserConfiguration.LanguageLevel;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.google.common.base.Strings;

import java.io.File;
import java.util.concurrent.Callable;

import message.Message;
import message.ParserInformation;
import message.ParserInformation.Specification;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Reads a Java source file: its package, imports and the specifications in the javadoc of the methods and
 * constructors of its top-level class, each section parsed with the specification grammar.
 */
public class AntlrParserService implements Callable<Message<ParserInformation>> {

    /**
     * The source file that call reads; it is recorded in every Message that call returns.
     */
    private final File file;

    public AntlrParserService(File file) {
        this.file = file;
    }

    @Override
    public Message<ParserInformation> call() throws Exception {
        ParseResult<CompilationUnit> result = new JavaParser(new ParserConfiguration().setLanguageLevel(LanguageLevel.JAVA_17))
                .parse(file);
        // The short circuit means getResult().get() runs only after a successful parse. A file
        // that parses but declares no type gets a Message with null data and no problems.
        if (!result.isSuccessful() || result.getResult().get().getTypes().isEmpty()) {
            Message<ParserInformation> message = new Message<>(file, null);
            result.getProblems().forEach(problem -> message.addProblem(problem.getVerboseMessage()));
            return message;
        }
        CompilationUnit unit = result.getResult().get();
        // The primary type is the one named after the file. orElse evaluates getType(0) even when
        // a primary type exists, which works only because the check above ensures at least one
        // type.
        TypeDeclaration<?> type = unit.getPrimaryType().orElse(unit.getType(0));
        // The default package gives an empty package name, so getQualifiedName returns just the
        // class name.
        ParserInformation information = new ParserInformation(
                unit.getPackageDeclaration().map(PackageDeclaration::getNameAsString).orElse(""), type.getNameAsString());
        for (ImportDeclaration declaration : unit.getImports()) {
            // "import java.util.*;" is stored as "java.util.*", and a static import goes to its
            // own list under its full name.
            String name = declaration.getNameAsString() + (declaration.isAsterisk() ? ".*" : "");
            (declaration.isStatic() ? information.getStaticImports() : information.getImports()).add(name);
        }
        Message<ParserInformation> message = new Message<>(file, information);
        // Only direct members are visited, so methods of nested types are never read.
        for (BodyDeclaration<?> member : type.getMembers()) {
            // CallableDeclaration covers both methods and constructors, and members without a
            // javadoc are skipped.
            if (member instanceof CallableDeclaration && ((CallableDeclaration<?>) member).getJavadocComment().isPresent()) {
                readSpecification((CallableDeclaration<?>) member, message);
            }
        }
        return message;
    }

    private void readSpecification(CallableDeclaration<?> callable, Message<ParserInformation> message) {
        JavadocComment javadoc = callable.getJavadocComment().get();
        // The javadoc's first line is where line counting starts; getContent begins right after
        // the opening marker, on that same line.
        Specification specification = new Specification(callable.getNameAsString(),
                callable instanceof ConstructorDeclaration, javadoc.getBegin().get().line);
        for (com.github.javaparser.ast.body.Parameter parameter : callable.getParameters()) {
            // The greedy regex cuts from the first '<' to the last '>', so "java.util.Map<String,
            // List<Integer>>" becomes "java.util.Map" and then "Map". A varargs "String... a" is
            // stored as "String[]".
            String type = parameter.getType().asString().replaceAll("<.*>", "") + (parameter.isVarArgs() ? "[]" : "");
            specification.parameterNames.add(parameter.getNameAsString());
            specification.parameterTypes.add(type.substring(type.lastIndexOf('.') + 1));
        }

        // Leading *, <pre>, </pre> and // comment lines are left out; a block tag ends the specification.
        StringBuilder text = new StringBuilder();
        // Limit -1 keeps trailing empty lines, and every line appends exactly one '\n', so the
        // text has one line per javadoc line for the line count below.
        for (String line : javadoc.getContent().split("\n", -1)) {
            String content = line.trim().startsWith("*") ? line.trim().substring(1).trim() : line.trim();
            if (content.startsWith("@")) {
                break;
            }
            // Comment lines still add an empty line, so later lines keep their file line numbers.
            text.append(content.startsWith("//") ? "" : content.replace("<pre>", "").replace("</pre>", "")).append('\n');
        }

        boolean specified = false;
        boolean valid = true;
        int line = specification.line;
        // The lookahead split keeps each marker at the start of its part. "Sums.\npre: a >
        // 0\npost: result > 0" gives "Sums.\n", "pre: a > 0\n" and "post: result > 0"; the leading
        // text only advances the line count.
        for (String part : text.toString().split("(?=\\b(?:pre|post):)")) {
            if (part.startsWith("pre:") || part.startsWith("post:")) {
                specified = true;
                String section = part.substring(part.indexOf(':') + 1);
                // A blank section is not parsed and yields null, yet it still marks the
                // specification as specified and valid.
                ConditionsContext conditions = section.isBlank() ? null : parse(section, line, specification, message);
                valid = valid && (section.isBlank() || conditions != null);
                // A second pre: or post: section replaces the conditions of the earlier one.
                if (part.startsWith("pre:")) {
                    specification.preConditions = conditions;
                } else {
                    specification.postConditions = conditions;
                }
            }
            line += part.chars().filter(character -> character == '\n').count();
        }
        if (specified && valid) {
            message.getData().getSpecifications().add(specification);
        }
    }

    /**
     * @return the section's conditions, or null when it has a syntax error
     */
    private ConditionsContext parse(String section, int line, Specification specification, Message<?> message) {
        int problems = message.getProblems().size();
        // The section is moved down to its line in the file, so that the tokens carry the file's line numbers.
        SpecParser parser = createParser(Strings.repeat("\n", line - 1) + section.stripTrailing(), new BaseErrorListener() {

            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int position,
                    String text, RecognitionException e) {
                // The listener's own line parameter is the token's line, which the padding makes
                // the file line.
                message.addProblem(specification.problem(line, "syntax error: " + text));
            }
        });
        ConditionsContext conditions = parser.conditions();
        return message.getProblems().size() == problems ? conditions : null;
    }

    /**
     * The default console listeners are removed and the same listener is put on both the lexer and
     * the parser, so lexing errors are reported and counted too.
     */
    public static SpecParser createParser(String text, ANTLRErrorListener listener) {
        SpecLexer lexer = new SpecLexer(CharStreams.fromString(text));
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        SpecParser parser = new SpecParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        return parser;
    }
}
