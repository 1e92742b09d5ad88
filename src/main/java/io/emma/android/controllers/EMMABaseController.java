package io.emma.android.controllers;

/**
 * Base of the SDK's controllers: each reaches the others through the main controller.
 */
public class EMMABaseController {
    /**
     * Set only by the constructor; controllers reach one another only through it.
     */
    private EMMAController mainController;

    /**
     * A controller made this way has no main controller; getMainController returns null.
     */
    public EMMABaseController() {
    }

    public EMMABaseController(EMMAController mainController) {
        this.mainController = mainController;
    }

    public EMMAController getMainController() {
        return mainController;
    }
}
