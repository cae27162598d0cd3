/*
 * Supplies the folders page as a GroupAdapter of kind 0 over the library's folders list.
 * Renderer.getView wraps that adapter in a list scrolled back to the row saved for kind 0.
 */
package app.ui.page;

import android.util.SparseIntArray;

import app.player.ui.AppHost;
import app.ui.adapter.BasePageAdapter;
import app.ui.adapter.SelectableAdapter;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The library's Folders, page kind 0.
 */
public class TitleRenderer extends Renderer
{
    public TitleRenderer(final AppHost host, final BasePageAdapter owner, final int fallbackLayoutResId) {
        super(host, owner, fallbackLayoutResId);
    }

    @Override
    public SelectableAdapter createAdapter(final SparseIntArray positions) {
        return new GroupAdapter(this.host, App.instance.library.folders, 0, positions);
    }
}
