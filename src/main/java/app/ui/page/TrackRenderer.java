/*
 * Supplies the all-tracks page by handing Renderer.getView a TrackAdapter built from the host and
 * the saved row positions shared by all pages.
 */
package app.ui.page;

import android.util.SparseIntArray;

import app.player.ui.AppHost;
import app.ui.adapter.BasePageAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.TrackAdapter;

/**
 * The library's tracks, page kind 3.
 */
public class TrackRenderer extends Renderer
{
    public TrackRenderer(final AppHost host, final BasePageAdapter owner, final int fallbackLayoutResId) {
        super(host, owner, fallbackLayoutResId);
    }

    @Override
    public SelectableAdapter createAdapter(final SparseIntArray positions) {
        return new TrackAdapter(this.host, positions);
    }
}
