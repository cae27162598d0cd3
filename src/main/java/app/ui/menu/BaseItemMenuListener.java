/*
 * Handles clicks in an item's popup menu on a playlist screen. It acts either on one media item or
 * on a list of items, depending on which constructor was used. Each recognized menu id runs its
 * action and returns true, and unknown ids return false, so a subclass can hand its leftover ids
 * to this method. Some actions run only when enabled is set and otherwise show a toast, and rename
 * also needs isActionAllowed. Several actions reach editing helpers by loading a class by name and
 * invoking one of its methods reflectively.
 */
package app.ui.menu;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.zz.invenio.carmen.R;

import app.player.ui.PlaylistBaseActivity;
import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.util.Toaster;

import java.lang.reflect.Method;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

public abstract class BaseItemMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Set only by the list constructor, or built lazily from item by the format-conversion action.
     */
    public ItemList<MediaItem> items;
    public PlaylistBaseActivity host;
    /**
     * Gates edit, format conversion and tag edit; the list constructor always sets it to true.
     */
    public boolean enabled = true;
    /**
     * Set only by the single-item constructor; it stays null in list mode.
     */
    public MediaItem item;
    public App app;

    public BaseItemMenuListener(PlaylistBaseActivity host, ItemList<MediaItem> items) {
        this.host = host;
        this.items = items;
        this.enabled = true;
        this.app = App.instance;
    }

    public BaseItemMenuListener(PlaylistBaseActivity host, MediaItem item, boolean enabled) {
        this.host = host;
        this.item = item;
        this.enabled = enabled;
        this.app = App.instance;
    }

    /**
     * Receives the clicked menu id; a false result makes rename do nothing in this class.
     */
    public abstract boolean isActionAllowed(int i);

    // Several actions are loaded by reflection; any failure there is ignored.
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_assign_to:
                App.instance.getClass();
                try {
                    Class cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.fhrtl.fpbifwdlup400");
                    Object instance = cls.getConstructor(new Class[]{BaseActivity.class, MediaItem.class}).newInstance(new Object[]{this.host, this.item});
                    Method method = cls.getMethod("assignTo", new Class[0]);
                    method.invoke(instance, new Object[0]);
                } catch (Exception e) {
                }
                return true;
            case R.id.menu_change_image:
                try {
                    Class cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.oozox.aeeiewhtxj395");
                    Object instance = cls.newInstance();
                    Method method = cls.getDeclaredMethod("changeEntityImage", new Class[]{PlaylistBaseActivity.class, MediaItem.class});
                    method.invoke(instance, new Object[]{this.host, this.item});
                } catch (Exception e) {
                }
                return true;
            case R.id.menu_edit:
                if (this.enabled) {
                    App.instance.getClass();
                    App app = this.app;
                    // The pause happens before the reflective call, so it takes effect even when
                    // loading the editor fails.
                    app.playerService.pause();
                    try {
                        Class cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.fhrtl.fpbifwdlup400");
                        Object instance = cls.getDeclaredConstructor(new Class[]{BaseActivity.class}).newInstance(new Object[]{this.host});
                        Method method = cls.getDeclaredMethod("callAudioEditorActivity", new Class[]{String.class});
                        method.invoke(instance, new Object[]{this.item.path});
                    } catch (Exception e) {
                    }
                } else {
                    // The same message is used for all three actions gated by enabled.
                    Toaster.make(this.host, this.host.getLocalizedString(R.string.fs_lm_pcadtnoaeilnugpie_l), 1).show();
                }
                return true;
            case R.id.menu_format_conversion:
                if (this.enabled) {
                    App.instance.getClass();
                    // In single-item mode the item is wrapped into a one-element list and kept in
                    // items, so later conversions from this listener reuse that same list.
                    if (this.items == null) {
                        this.items = new ItemList<>();
                        this.items.add(this.item);
                    }
                    this.host.startAudioConverter(this.items);
                } else {
                    Toaster.make(this.host, this.host.getLocalizedString(R.string.fs_lm_pcadtnoaeilnugpie_l), 1).show();
                }
                return true;
            case R.id.menu_lyrics:
                App.instance.getClass();
                try {
                    Class cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.oozox.aeeiewhtxj395");
                    Object instance = cls.newInstance();
                    Method method = cls.getDeclaredMethod("getLyrics", new Class[]{BaseActivity.class, Track.class});
                    // The cast sits inside the try, so an item that is not a Track ends in the
                    // ignored-failure path instead of propagating.
                    method.invoke(instance, new Object[]{this.host, (Track) this.item});
                } catch (Exception e) {
                }
                return true;
            case R.id.menu_rename:
                // Unlike edit and tag edit, rename ignores enabled and relies only on
                // isActionAllowed.
                if (isActionAllowed(item.getItemId())) {
                    try {
                        Class cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.oozox.aeeiewhtxj395");
                        Object instance = cls.getConstructor(new Class[0]).newInstance(new Object[0]);
                        Method method = cls.getMethod("renameEntity", new Class[]{PlaylistBaseActivity.class, MediaItem.class});
                        method.invoke(instance, new Object[]{this.host, this.item});
                    } catch (Exception e) {
                    }
                }
                return true;
            case R.id.menu_tag_edit:
                if (this.enabled) {
                    App.instance.getClass();
                    // Playback is stopped only if this item is the track the player service
                    // currently holds; any other track keeps playing while tags are edited.
                    if (this.item.equals(this.app.playerService.getTrack())) {
                        this.app.playerService.stop();
                    }
                    try {
                        Class cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.oozox.aeeiewhtxj395");
                        Object instance = cls.getConstructor(new Class[0]).newInstance(new Object[0]);
                        Method method = cls.getDeclaredMethod("callTagEditorActivity", new Class[]{BaseActivity.class, MediaItem.class});
                        method.invoke(instance, new Object[]{this.host, this.item});
                    } catch (Exception e) {
                    }
                } else {
                    Toaster.make(this.host, this.host.getLocalizedString(R.string.fs_lm_pcadtnoaeilnugpie_l), 1).show();
                }
                return true;
        }
        // False tells the popup menu that this click was not handled here.
        return false;
    }
}
