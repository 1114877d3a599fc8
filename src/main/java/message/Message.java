package message;

import com.google.common.html.HtmlEscapers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The result of a step for one source file, with the problems found in it.
 *
 * @param <T> the type of the result
 */
public class Message<T> {

    private final File parsedFile;
    private final T data;
    private final List<String> problems = new CopyOnWriteArrayList<>();

    public Message(File parsedFile, T data) {
        this.parsedFile = parsedFile;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public File getParsedFile() {
        return parsedFile;
    }

    public void addProblem(String problem) {
        problems.add(problem);
    }

    public List<String> getProblems() {
        return problems;
    }

    public boolean containsProblems() {
        return !problems.isEmpty();
    }

    /**
     * @return the problems as HTML lines, each after the file's name
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String problem : problems) {
            text.append(HtmlEscapers.htmlEscaper().escape(parsedFile.getName() + ": " + problem)).append("</br>");
        }
        return text.toString();
    }
}
