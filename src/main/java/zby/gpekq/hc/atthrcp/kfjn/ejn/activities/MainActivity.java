package zby.gpekq.hc.atthrcp.kfjn.ejn.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.zz.invenio.carmen.R;

import app.music.db.ItemList;
import app.player.license.LicenseManager;
import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.ui.adapter.PageAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.page.Renderer;

/**
 * The main screen: the library pages, in the stored tab order, above the shared player bar.
 */
public class MainActivity extends AppHost
{
    public ViewPager pager;
    public PageAdapter pages;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.layoutId = R.layout.activity_main;
        this.fallbackLayoutId = R.layout.activity_main;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupViews() {
        this.pages = new PageAdapter(this);
        final String order = LicenseManager.getInstance().tabConfig.replace("A", "5");
        for (int i = 0; i < order.length(); i++) {
            this.pages.pageKinds.put(i, order.charAt(i) - '0');
        }
        this.pager = this.findViewById(R.id.pager);
        this.pager.setAdapter(this.pages);
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                MainActivity.this.showPage(position);
            }
        });
        this.showPage(0);
        this.queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                return this.onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(final String text) {
                ((SelectableAdapter)MainActivity.this.listActions).applyFilter(text);
                return true;
            }
        };
    }

    /** The page on show is the one the selection bar and the search act on. */
    public void showPage(final int position) {
        final Renderer renderer = this.pages.getRenderer(true, position);
        renderer.getView();
        this.listActions = renderer.adapter;
    }

    /** A picked image becomes the item's; an item's screen that changed something has the lists follow. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 147) {
            this.onChildResult(resultCode, data);
        }
        else if (resultCode != RESULT_CANCELED) {
            this.refreshItems();
        }
    }

    /** Deleted items: the library is read again and every page follows. */
    @Override
    public void onTracksChanged(final ItemList<MediaItem> items, final ItemList<MediaItem> deleted) {
        super.onTracksChanged(items, deleted);
        this.app.library.reload(this);
        this.refreshItems();
    }

    @Override
    public void refreshItems() {
        for (int i = 0; i < this.pages.renderers.size(); i++) {
            final SelectableAdapter adapter = this.pages.renderers.valueAt(i).adapter;
            if (adapter != null) {
                adapter.renameItem(null, -1, "refresh");
            }
        }
    }
}
