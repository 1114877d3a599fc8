package gui.event;

/**
 * An event that carries the information which the user changed.
 *
 * @param <T> the type of the changed information
 */
public class ChangeEvent<T> {

    private final T changedInformation;

    public ChangeEvent(T changedInformation) {
        this.changedInformation = changedInformation;
    }

    public T getChangedInformation() {
        return changedInformation;
    }
}
