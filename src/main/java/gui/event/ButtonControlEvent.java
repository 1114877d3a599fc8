/*
 * Carries which of Validate, Generate or Cancel was pressed, together with a snapshot of the main
 * window's fields; MainController posts it on the shared event bus.
 */
package gui.event;

import gui.model.UserInformation;

/**
 * Posted when the user presses Validate, Generate or Cancel.
 */
public class ButtonControlEvent {

    public enum ButtonControl {
        VALIDATE, GENERATE, CANCEL
    }

    private final ButtonControl buttonControl;
    private final UserInformation userInformation;

    public ButtonControlEvent(ButtonControl buttonControl, UserInformation userInformation) {
        this.buttonControl = buttonControl;
        this.userInformation = userInformation;
    }

    public ButtonControl getButtonControl() {
        return buttonControl;
    }

    public UserInformation getUserInformation() {
        return userInformation;
    }
}
