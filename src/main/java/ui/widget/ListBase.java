package ui.widget;

/**
 * A pointer over sprites that returns 1 when one is chosen and 2 when it goes back.
 */
public abstract class ListBase extends Event {

    public ListBase(byte type) {
        super(type);
    }

    protected final void goBack(int result) {
        state = result;
        notifyBack();
    }

    protected void notifyBack() {
    }

    protected final void setHasFocus(boolean focus) {
        enabled = focus;
    }
}
