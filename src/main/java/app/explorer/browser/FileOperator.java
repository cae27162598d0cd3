package app.explorer.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The file browser's paste bar: shown while items wait to be copied or moved here.
 */
public class FileOperator<T> extends LinearLayout
{
    public ArrayList<T> items;
    public BrowserBase<T> browser;

    public FileOperator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Operation 1 holds the items to paste; -1 ends the operation. */
    public void setOperation(final ArrayList<T> items, final int operation, final BrowserBase<T> browser) {
        this.items = operation == 1 ? new ArrayList<>(items) : null;
        this.browser = browser;
        this.setVisibility(operation == 1 ? View.VISIBLE : View.GONE);
    }

    /** Copies (or moves) the held items into the folder shown. */
    public void paste() {
        this.browser.new LoadTask(1, null).execute(this.items);
        this.setOperation(null, -1, this.browser);
    }
}
