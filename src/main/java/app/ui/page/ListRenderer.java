/*
 * Supplies the playlists page by handing Renderer.getView a ContainerAdapter built from the host
 * and the saved row positions shared by all pages.
 */
package app.ui.page;

import android.util.SparseIntArray;

import app.player.ui.AppHost;
import app.ui.adapter.BasePageAdapter;
import app.ui.adapter.ContainerAdapter;
import app.ui.adapter.SelectableAdapter;

/**
 * The playlists, page kind 4.
 */
public class ListRenderer extends Renderer
{
    public ListRenderer(final AppHost host, final BasePageAdapter owner, final int fallbackLayoutResId) {
        super(host, owner, fallbackLayoutResId);
    }

    @Override
    public SelectableAdapter createAdapter(final SparseIntArray positions) {
        return new ContainerAdapter(this.host, positions);
    }
}
