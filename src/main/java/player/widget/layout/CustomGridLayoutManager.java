/*
 * A GridLayoutManager that adds nothing beyond its constructor.
 */
package player.widget.layout;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grids' layout manager.
 */
public class CustomGridLayoutManager extends GridLayoutManager
{
    /**
     * The span count is the number of columns in a vertical grid.
     */
    public CustomGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }
}
