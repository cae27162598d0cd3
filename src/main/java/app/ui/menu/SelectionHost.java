/*
 * Contract exposing a play queue plus reload and change-notification hooks.
 */
package app.ui.menu;

import app.player.PlayQueue;

public interface SelectionHost {
    PlayQueue getQueue();

    void reload();

    void notifyChanged();
}
