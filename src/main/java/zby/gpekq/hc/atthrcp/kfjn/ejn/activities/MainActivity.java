package zby.gpekq.hc.atthrcp.kfjn.ejn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.zz.invenio.carmen.R;

import org.almenex.client.player.mobile.core.ui.TabOrganizerActivity;
import org.almenex.client.player.mobile.core.ui.ThemeActivity;

import app.music.db.ItemList;
import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.RecordingScreen;
import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;
import app.player.license.LicenseManager;
import app.player.ui.GainLabelUpdater;
import app.player.ui.PlayerSettingsScreen;
import app.player.ui.audio.effects.equalizer.Equalizer;
import app.player.ui.audio.effects.gain.VolumeCalculator;
import app.player.ui.popup.EntityPopupMenu;
import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.ui.adapter.PageAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.page.Renderer;
import app.net.fetch.OnlineSearchActivity;
import player.activity.PlayerActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.widget.CustomSeekBar;

/**
 * The main screen: the library pages, in the stored tab order, above the shared player bar.
 */
public class MainActivity extends AppHost
{
    public ViewPager pager;
    public PageAdapter pages;
    public static final int THEME_REQUEST = 3;
    public static final int TABS_REQUEST = 4;
    public static int sharedState;
    public final LicenseManager settings = LicenseManager.getInstance();
    /** What the equalizer panel changed: bit 1 the preset. */
    public int changed;
    /** A changed volume gain in dB, waiting to be kept or dropped; -1 for none. */
    public float pendingGain = -1;
    public boolean gainApplied;
    public PlayerSettingsScreen settingsScreen;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.layoutId = R.layout.activity_main;
        this.fallbackLayoutId = R.layout.activity_main;
        // The chosen theme, as the other screens take it, with the main screen's action bar; the
        // app's context, which makes the shared player bar, takes it too.
        final int style = this.app.theme.isDark() ? R.style.AppTheme_Dark : R.style.AppTheme;
        this.app.setTheme(style);
        this.setTheme(style);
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

    /** The options item opens the screens the main screen leads to. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != R.id.action_servmenu) {
            return super.onOptionsItemSelected(item);
        }
        final EntityPopupMenu screens = new EntityPopupMenu(this, this.findViewById(R.id.action_servmenu));
        screens.inflate(R.menu.servmenu);
        screens.setOnMenuItemClickListener(entry -> {
            if (entry.getItemId() == R.id.menu_equalizer) {
                this.settingsScreen = new PlayerSettingsScreen(this);
                this.settingsScreen.show();
            }
            else if (entry.getItemId() == R.id.menu_theme) {
                this.startActivityForResult(new Intent(this, ThemeActivity.class), THEME_REQUEST);
            }
            else if (entry.getItemId() == R.id.menu_tabs) {
                this.startActivityForResult(new Intent(this, TabOrganizerActivity.class), TABS_REQUEST);
            }
            else if (entry.getItemId() == R.id.menu_files) {
                this.startActivity(new Intent(this, BrowserActivity.class));
            }
            else if (entry.getItemId() == R.id.menu_recorder) {
                this.startActivity(new Intent(this, RecordingScreen.class));
            }
            else if (entry.getItemId() == R.id.menu_backup) {
                this.startActivity(new Intent(this, PlayerActivity.class));
            }
            else if (entry.getItemId() == R.id.menu_online_search) {
                this.startActivity(new Intent(this, OnlineSearchActivity.class));
            }
            return true;
        });
        screens.show(this);
        return true;
    }

    /** The equalizer takes the preset, and its bands show their levels. */
    public void updateEqualizerPreset(final int position, final SeekBar[] bars, final TextView[] labels) {
        final Equalizer equalizer = this.app.playerService.player.getEqualizer(false);
        equalizer.usePreset((short)position);
        this.showBands(equalizer, bars, labels);
    }

    /** The band bars and their gain labels show the equalizer's levels. */
    public void showBands(final Equalizer equalizer, final SeekBar[] bars, final TextView[] labels) {
        final short min = equalizer.getBandLevelRange()[0];
        for (short band = 0; band < bars.length; band++) {
            bars[band].setProgress((equalizer.getBandLevel(band) - min) / 100);
            bars[band].post(new GainLabelUpdater(this, (CustomSeekBar)bars[band], labels[band], new VolumeCalculator(equalizer, band)));
        }
    }

    public void updateGainLabel(final CustomSeekBar bar, final TextView label, final float gain, final String unit, final boolean signed) {
        label.setText(String.format(signed ? "%+.1f%s" : "%.1f%s", gain, unit));
    }

    /** The player takes the stored volume gain, and the panel shows it. */
    public void refreshView() {
        this.app.playerService.player.applyGain();
        if (this.settingsScreen != null) {
            this.settingsScreen.showGain();
        }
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
        else if (requestCode == THEME_REQUEST || requestCode == TABS_REQUEST) {
            // the screen is made again in the new theme, or with the pages in the new order
            if (resultCode == RESULT_OK) {
                // The shared player bar is made again too, in the new colours.
                this.detachPlayer();
                this.recreate();
            }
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
                adapter.refreshItem(null, -1, "refresh");
            }
        }
    }
}
