/*
 * A touch listener on a row's handle that hands the row to the organizer screen's touch helper as
 * soon as a finger goes down.
 */
package app.player.common.lib.base.shared.settings;

import android.view.MotionEvent;
import android.view.View;

import org.almenex.client.player.mobile.core.ui.TabOrganizerActivity;

/**
 * A touch on a row's handle starts dragging the row.
 */
public class DragHandleTouchListener implements View.OnTouchListener
{
    private final TabOrganizerActivity.TabAdapter adapter;
    private final TabOrganizerActivity.TabAdapter.TabViewHolder holder;

    public DragHandleTouchListener(final TabOrganizerActivity.TabAdapter adapter, final TabOrganizerActivity.TabAdapter.TabViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // The screen is reached through the row view's context, which must be the
        // TabOrganizerActivity for the cast to work.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ((TabOrganizerActivity)this.holder.itemView.getContext()).touchHelper.startDrag(this.holder);
        }
        // Returning false leaves the event unconsumed for the view.
        return false;
    }
}
