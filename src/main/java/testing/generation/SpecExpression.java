package testing.generation;

/**
 * A condition translated into Java.
 */
public class SpecExpression {

    private final String message;

    public SpecExpression(String message) {
        this.message = message;
    }

    /**
     * @return the translated condition, empty when it could not be translated
     */
    public String getMessage() {
        return message;
    }
}
