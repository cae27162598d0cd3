package app.player.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * An item's popup menu, shown for a screen.
 */
public class EntityPopupMenu extends PopupMenu
{
    public EntityPopupMenu(final Context context, final View anchor) {
        super(context, anchor);
    }

    /** Shows the menu unless the screen is closing. */
    public void show(final Activity host) {
        if (!host.isFinishing()) {
            this.show();
        }
    }
}
