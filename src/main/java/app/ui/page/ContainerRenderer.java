/*
 * Builds the genres page. shown starts as every library genre, and setRanges narrows it to the
 * given positions, then refreshes the adapter that createAdapter built over that same list.
 */
package app.ui.page;

import android.util.SparseIntArray;

import app.music.db.ItemList;
import app.player.ui.AppHost;
import app.player.ui.model.Genre;
import app.ui.adapter.BasePageAdapter;
import app.ui.adapter.SelectableAdapter;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The extra page, kind 5: the genres, limited to the configured positions when there are some.
 */
public class ContainerRenderer extends Renderer
{
    private final ItemList<Genre> shown = new ItemList<>();

    public ContainerRenderer(final AppHost host, final BasePageAdapter owner, final int fallbackLayoutResId) {
        super(host, owner, fallbackLayoutResId);
        this.shown.addAll(App.instance.library.genres);
    }

    /** Shows only the genres at these positions. */
    public void setRanges(final int[] ranges) {
        this.shown.clear();
        for (final int position : ranges) {
            // Positions at or past the genre count are skipped; for example, with 3 genres, ranges
            // {0, 5, 2} shows genre 0 and then genre 2.
            if (position < App.instance.library.genres.size()) {
                this.shown.add(App.instance.library.genres.get(position));
            }
        }
        // The adapter exists only after getView has run, so an earlier call changes just the list.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public SelectableAdapter createAdapter(final SparseIntArray positions) {
        // The adapter receives shown itself, so later setRanges calls change what it shows.
        return new GroupAdapter(this.host, this.shown, 5, positions);
    }
}
