/*
 * A LinearLayoutManager subclass that adds nothing. Its one constructor passes the context
 * straight to the parent.
 */
package player.widget.layout;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The lists' layout manager.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager
{
    public CustomLinearLayoutManager(final Context context) {
        super(context);
    }
}
