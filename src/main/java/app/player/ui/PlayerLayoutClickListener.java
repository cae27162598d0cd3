/*
 * Click handler for the player bar: it opens PagerHostActivity, starting it from the bar's owner
 * activity.
 */
package app.player.ui;

import android.content.Intent;
import android.view.View;

import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

/**
 * A tap on the player bar opens the full player.
 */
public class PlayerLayoutClickListener implements View.OnClickListener
{
    private final PlayerControlView bar;

    public PlayerLayoutClickListener(final PlayerControlView bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(final View view) {
        // The bar's owner is both the Intent's context and the activity that starts it.
        this.bar.owner.startActivity(new Intent(this.bar.owner, PagerHostActivity.class));
    }
}
