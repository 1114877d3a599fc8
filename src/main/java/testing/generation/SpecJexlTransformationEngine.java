package testing.generation;

import antlr.SpecParser;
import antlr.SpecParser.ConditionContext;
import antlr.SpecParser.MemberExprContext;
import antlr.SpecParser.NameContext;
import antlr.SpecParser.PrimaryExprContext;
import antlr.SpecParser.PrimedNameContext;
import antlr.SpecParser.ReturnContext;
import antlr.SpecParser.ThisContext;
import antlr.service.AntlrParserService;

import format.ClassNameFormat;

import java.util.function.Function;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;

import testing.generation.evaluation.ReflexiveContext;

import type.parse.SpecType;

/**
 * Translates a condition of a specification into the Java of a test: a parameter becomes param_&lt;index&gt;,
 * return ret, this testObj, a primed field the field's value after the call, a call with no receiver a call on
 * testObj; all else stays as written.
 */
public class SpecJexlTransformationEngine {

    /**
     * BaseErrorListener ignores syntax errors, so their count is checked instead; any error gives
     * an empty expression.
     */
    public SpecExpression createExpression(ReflexiveContext context, String condition) {
        SpecParser parser = AntlrParserService.createParser(condition, new BaseErrorListener());
        ConditionContext tree = parser.condition();
        if (parser.getNumberOfSyntaxErrors() > 0) {
            return new SpecExpression("");
        }
        return new SpecExpression(rewrite(tree.expr(), node -> translate(context, node)));
    }

    private String translate(ReflexiveContext context, ParserRuleContext node) {
        if (node instanceof ThisContext) {
            return "testObj";
        } else if (node instanceof ReturnContext) {
            return "ret";
        } else if (node instanceof PrimedNameContext) {
            return getFieldValue(context, ((PrimedNameContext) node).ID().getText());
        } else if (node instanceof NameContext) {
            NameContext name = (NameContext) node;
            // A call with no receiver is sent to testObj only if the class has that method;
            // otherwise it stays as written, and its arguments are translated as well.
            if (name.arguments() != null) {
                return context.hasMethod(name.ID().getText())
                        ? "testObj." + name.ID().getText() + rewrite(name.arguments(), child -> translate(context, child)) : null;
            }
            int index = context.getParameterIndex(name.ID().getText());
            // A name that is not a parameter, e.g. a quantifier variable, gives -1 and stays as
            // written; the second parameter becomes param_1.
            return index < 0 ? null : "param_" + index;
        } else if (node instanceof MemberExprContext && ((MemberExprContext) node).arguments() == null
                && ((MemberExprContext) node).expr() instanceof PrimaryExprContext
                && ((PrimaryExprContext) ((MemberExprContext) node).expr()).primary() instanceof ThisContext) {
            // this.field is the field's value before the call, this.field' after it
            MemberExprContext member = (MemberExprContext) node;
            return member.PRIME() == null ? member.ID().getText() : getFieldValue(context, member.ID().getText());
        }
        return null;
    }

    private String getFieldValue(ReflexiveContext context, String field) {
        SpecType type = context.getFieldType(field);
        // An unknown field gives null, so the name is kept as written.
        if (type == null) {
            return null;
        }
        String value = "getFieldValue(testObj, \"" + field + "\", " + ClassNameFormat.getName(type.getObjectClass()) + ".class)";
        // a primitive field is read unboxed, so that == compares values, not boxes
        return type.getRepresentedClass().isPrimitive() ? "((" + ClassNameFormat.getName(type.getRepresentedClass()) + ") " + value + ")" : value;
    }

    /**
     * @param replacement gives the text of a node, or null to keep the node's text with its own nodes replaced
     * @return the node's source text, spacing included, with the nodes that replacement gives a text for replaced
     */
    public static String rewrite(ParserRuleContext node, Function<ParserRuleContext, String> replacement) {
        // A node that gets a replacement is not walked into.
        String replaced = replacement.apply(node);
        if (replaced != null) {
            return replaced;
        }
        CharStream input = node.start.getInputStream();
        StringBuilder text = new StringBuilder();
        // The text between child rules is copied from the input, so operators and spacing survive,
        // e.g. "a + b" with a replaced by x gives "x + b".
        int position = node.start.getStartIndex();
        for (ParseTree child : node.children) {
            if (child instanceof ParserRuleContext) {
                ParserRuleContext rule = (ParserRuleContext) child;
                text.append(input.getText(Interval.of(position, rule.start.getStartIndex() - 1)));
                text.append(rewrite(rule, replacement));
                position = rule.stop.getStopIndex() + 1;
            }
        }
        // Adds the text after the last child rule.
        return text.append(input.getText(Interval.of(position, node.stop.getStopIndex()))).toString();
    }
}
