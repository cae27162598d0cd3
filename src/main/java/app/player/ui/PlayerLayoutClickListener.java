package app.player.ui;

import android.view.View;

/**
 * A tap on the player bar. It opens the full player, which comes with that screen.
 */
public class PlayerLayoutClickListener implements View.OnClickListener
{
    private final PlayerControlView bar;

    public PlayerLayoutClickListener(final PlayerControlView bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(final View view) {
    }
}
