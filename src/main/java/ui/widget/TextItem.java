/*
 * Shows a fixed string in a MarqueeLabel child sized to the page, and ignores keys. layout must
 * run before activate, because activate scrolls the label that layout creates.
 */
package ui.widget;

/**
 * A page showing a scrolling text.
 */
public final class TextItem extends MenuItem {
    private String text = null;
    private MarqueeLabel textView = null;

    public TextItem(String title, String text) {
        super(title);
        this.text = text;
    }

    protected final void layout() {
        textView = new MarqueeLabel();
        textView.width = width;
        textView.height = height;
        textView.setText(text);
        addChild(textView);
    }

    public final void handleKey(int keyCode, int scanCode) {
    }

    public final void activate() {
        textView.scrollDown();
    }
}
