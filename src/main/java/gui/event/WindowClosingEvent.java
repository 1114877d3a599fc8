package gui.event;

/**
 * Posted when one of the program's windows is closing.
 *
 * @param <T> the type of the window
 */
public class WindowClosingEvent<T> {

    private final T window;

    public WindowClosingEvent(T window) {
        this.window = window;
    }
}
