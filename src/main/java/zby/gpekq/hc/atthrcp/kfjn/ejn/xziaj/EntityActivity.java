/*
 * Shows one library entry in a collapsing-toolbar screen: a header image, a themed title and a
 * RecyclerView of the entry's tracks backed by a UiHost adapter. onCreate loads the entry, builds
 * the header, the list and an optional background image, which arrives later through a Handler
 * message handled in handleMessage. While resumed, the activity is registered as a
 * PlaybackListener, so player events mark rows active or inactive; onPause and onDestroy remove it
 * again. Child-screen results and library callbacks push changes into the adapter and set result
 * codes for the caller. For container entries, long-press drag reorders rows and writes the new
 * order to MusicDatabase.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.xziaj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.player.dialog.AlertDialogBuilder;
import app.image.ImageLoadQueue;
import app.player.prefs.Preferences;
import app.player.ui.AppHost;
import app.player.ui.PlaylistBaseActivity;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.UiHost;
import app.player.ui.events.PlaybackListener;
import app.player.ui.track.BackupTrack;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.music.db.FileUtils;
import app.music.db.ItemList;
import app.music.db.MusicDatabase;
import app.player.ui.model.Playlist;
import app.player.util.Toaster;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import player.image.ImageLoader;
import player.widget.layout.CustomLinearLayoutManager;

/**
 * Only usable after onCreate has loaded an entry; when loading fails, entry and adapter stay null,
 * which is why several callbacks check adapter before using it.
 */
public class EntityActivity extends AppHost implements PlaybackListener, View.OnClickListener, Handler.Callback
{
    public final String tag = getClass().getSimpleName();
    /**
     * Taken from app.currentItem in onCreate; the header image, handleResult, finishIfEmpty and
     * the drag callback all read it.
     */
    public MediaItem entry;
    public RecyclerView listView;
    /**
     * Replaced in onEntityChanged when a folder changes, so code holding an older reference, such
     * as a DragCallback, keeps the previous instance.
     */
    public UiHost adapter;
    public ImageView titleImage;
    /**
     * Created at most once by setupTitleImage, so repeat calls from onEntityChanged do not stack
     * several helpers on the same list.
     */
    public ItemTouchHelper dragHelper;

    @Override
    public void onTrackAdded(MediaItem track, Track item)
    {
        // The added item goes to the adapter with action -3, and -4 is set as the result before
        // the base class handles the addition.
        adapter.handleChange(item, -3, 2000, "0.44431");
        setResult(-4);
        super.onTrackAdded(track, item);
    }

    @Override
    public void refreshState()
    {
        // Only sets the empty-entry result code; the list is not reloaded here.
        finishIfEmpty();
    }

    @Override
    public void setupSearchListener()
    {
        queryListener = new SearchView.OnQueryTextListener()
        {
            @Override public boolean onQueryTextSubmit(String query)
            {
                // Connectivity counts as present whenever any active network info exists; its
                // connected state is not checked.
                ConnectivityManager cm = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));
                boolean isConnected = cm.getActiveNetworkInfo() != null;

                if (isConnected)
                {
                    searchView.clearFocus();

                    // On submit, a null or whitespace-only query leaves the current filter
                    // unchanged.
                    if (query != null && TextUtils.getTrimmedLength(query) > 0)
                        adapter.applyFilter(query.toLowerCase());

                } else
                    Toaster.make(EntityActivity.this, getLocalizedString(com.zz.invenio.carmen.R.string.nooonecn_cnti), 1).show();

                return true;
            }

            @Override public boolean onQueryTextChange(String query)
            {
                // Unlike submit, every text change, including empty text, goes to the filter with
                // no connectivity check.
                adapter.applyFilter(query.toLowerCase());
                return true;
            }
        };
    }

    /**
     * The title label is hidden first and shown only for entries in the ItemRegistry. Otherwise
     * the request depends on entry.type: type 0 and type 2 each get their own image request, and
     * other types get one only when the registry reports a container. Any other entry gets no
     * request, so titleImage keeps what it had. Requests are only added to the loader's queue
     * here.
     */
    public final void setupTitleImage()
    {
        final TextView textView = findViewById(com.zz.invenio.carmen.R.id.tv_curr_title);
        textView.setVisibility(View.GONE);
        ImageLoadQueue loader = ImageLoader.getQueue();
        if (ItemRegistry.getInstance().contains(entry))
        {
            ImageLoadQueue.ImageRequest request = Objects.requireNonNull(loader).new ImageRequest(titleImage, EntityActivity.this, entry, 2131230974, 20);
            loader.requests.add(request);
            textView.setText(entry.name);
            textView.setVisibility(View.VISIBLE);
        }

        else
        {
            final int type = entry.type;

            if (type == 0)
            {
                ImageLoadQueue.ImageRequest request = Objects.requireNonNull(loader).new ImageRequest(titleImage, EntityActivity.this, entry, 2131231212, 22);
                loader.requests.add(request);
            }

            else if (type == 2)
            {
                ImageLoadQueue.ImageRequest request = Objects.requireNonNull(loader).new ImageRequest(titleImage, EntityActivity.this, entry, 2131230977, 21);
                loader.requests.add(request);
            }

            else
            {
                if (ItemRegistry.getInstance().isContainer(entry))
                {
                    ImageLoadQueue.ImageRequest request = Objects.requireNonNull(loader).new ImageRequest(titleImage, EntityActivity.this, entry, 2131231224, 23);
                    loader.requests.add(request);
                    // attach drag handling to the list, once
                    if (dragHelper == null)
                    {
                        // The callback keeps the adapter current at this moment, so adapter and
                        // listView must be assigned before this method first runs, as onCreate
                        // does.
                        DragCallback callback = new DragCallback(adapter);
                        dragHelper = new ItemTouchHelper(callback);
                        dragHelper.attachToRecyclerView(listView);
                    }
                }
            }
        }
    }

    /**
     * Nothing happens unless the intent carries a BackupTrack under "RET". A null intent throws
     * here, and onActivityResult catches that.
     */
    public void handleResult(final Intent intent)
    {
        BackupTrack playlistEditedArgs = (BackupTrack)intent.getSerializableExtra("RET");
        if (playlistEditedArgs != null)
        {
            if (ItemRegistry.getInstance().contains(entry))
            {
                // The list is refreshed only when the entry's name equals the normalized returned
                // name; the result is set to OK either way once the extra exists.
                String newName = FileUtils.normalizePath(playlistEditedArgs.name);
                if (entry.name.equals(newName))
                    listActions.refreshItem(null, -1, "0.4445");
            }

            setResult(RESULT_OK);
        }
    }

    /**
     * Never finishes the activity; it only sets -2 when a non-container entry's adapter exists and
     * holds no tracks. The home button calls finish right after it.
     */
    public final void finishIfEmpty()
    {
        if (!ItemRegistry.getInstance().isContainer(entry))
            if (adapter != null)
                if (adapter.tracks.size() == 0)
                    setResult(-2);
    }

    /**
     * what 24 matches the background request built in onCreate with a Handler bound to this
     * callback. A null bitmap hides the view instead of clearing it. False is returned for every
     * message.
     */
    @Override public boolean handleMessage(final Message msg)
    {
        if (msg.what == 24)
        {
            final ImageView imageView = findViewById(com.zz.invenio.carmen.R.id.background_image);
            final Bitmap bmp = (Bitmap)msg.obj;
            if (bmp == null) imageView.setVisibility(View.GONE);
            else imageView.setImageBitmap(bmp);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Dispatch is by request code. resultCode matters only for 147 and 1111, and any
        // exception, such as one from null data, is printed and swallowed, leaving the result
        // unset.
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            if (requestCode == 1)
                handleResult(data);

            else if (requestCode == 11)
            {
                refreshItems();
                setResult(RESULT_OK);
            }

            else if (requestCode == 66)
            {
                listActions.refreshItem(null, -1, "0.4446");
                setResult(RESULT_OK);
            }

            else if (requestCode == 147)
            {
                super.onChildResult(resultCode, data);
                setResult(-4);
            }

            else if (requestCode == 1111)
            {
                if (resultCode == 5820784)
                {
                    // Missing extras fall back to -1 before the redirect.
                    long redirectData = data.getLongExtra("redirect_ent_id", -1);
                    int redirectId = data.getIntExtra("redirect_id", -1);
                    finishWithRedirect(redirectData, redirectId);
                }
                else if (resultCode == RESULT_OK)
                {
                    // Playback stops before the adapter is told of the change, and the child's
                    // RESULT_OK is passed on.
                    app.playerService.stop();
                    adapter.handleChange(null, -1, 2000, "0.44448888");
                    setResult(resultCode);
                }
            }
        }

        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles the floating button. A class is loaded by name and created through its no-argument
     * constructor, and its changeEntityImage method is called with this activity and the entry.
     * Any failure along the way is ignored, so the click then does nothing.
     */
    @Override public void onClick(final View v)
    {
        try
        {
            Class clazz = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.oozox.aeeiewhtxj395");
            Object instance = clazz.newInstance();
            Method method = clazz.getDeclaredMethod("changeEntityImage", PlaylistBaseActivity.class, MediaItem.class);
            method.invoke(instance, this, entry);
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onCreate(final Bundle b)
    {
        // These fields and the theme are set before super.onCreate runs. requestWindowFeature only
        // takes effect before content is added to the window.
        screenName = "C";
        layoutId = com.zz.invenio.carmen.R.layout.content_layout;
        fallbackLayoutId = com.zz.invenio.carmen.R.layout.content_layout_light;
        requestId = 6661;
        setTheme(app.getThemeResId());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(b);
        // When finished is set, nothing below runs: entry, adapter, listView and titleImage all
        // keep their current values.
        if (finished)
            return;

        // When loading fails, the container is emptied and an empty state shown; entry, adapter
        // and listView are never set.
        final boolean loaded = loadEntry(false);

        if (!loaded)
        {
            container.removeAllViews();
            showEmptyState();
            return;
        }

        entry = app.currentItem;

        setSupportActionBar((Toolbar)findViewById(com.zz.invenio.carmen.R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            Drawable icon = ContextCompat.getDrawable(EntityActivity.this, com.zz.invenio.carmen.R.drawable.cmakec_nu_ib);

            // Only theme type 6 tints the back icon, multiplying it with the theme's tint color.
            if (app.theme.type == 6)
                icon.setColorFilter(app.theme.tintColor, PorterDuff.Mode.MULTIPLY);

            if (app.settings.isRtl())
                if (app.settings.hasLayoutDirection())
                {
                    // For right-to-left layouts the icon is wrapped so each draw turns it 180°
                    // around the centre of the bounds read here.
                    final Rect bounds = icon.getBounds();
                    icon = new LayerDrawable(new Drawable[]{icon}) {
                        @Override public void draw(final Canvas canvas)
                        {
                            canvas.save();
                            canvas.rotate(180f, bounds.width() / 2, bounds.height() / 2);
                            super.draw(canvas);
                            canvas.restore();
                        }
                    };
                }

            actionBar.setHomeAsUpIndicator(icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FloatingActionButton fabFolder = findViewById(com.zz.invenio.carmen.R.id.upload_image_button_content);
        CollapsingToolbarLayout collapsingToolbar = findViewById(com.zz.invenio.carmen.R.id.collapsing_toolbar);
        final View titleScrim = findViewById(com.zz.invenio.carmen.R.id.title_scrim);

        // Gradient stops from bottom to top: accent at alpha 180, black at 120, then fully
        // transparent. With accent 0xFF2196F3 the stops are 0xB42196F3, 0x78000000 and 0x00000000.
        int flatUIColors = app.theme.accentColor;
        int alpha = 180;
        int startColor = Color.argb(alpha, Color.red(flatUIColors), Color.green(flatUIColors), Color.blue(flatUIColors));
        alpha = 120;
        int middleColor = Color.argb(alpha, 0, 0, 0);
        alpha = 0;
        int endColor = Color.argb(alpha, 0, 0, 0);

        // Now that we have our endpoint colors, we can programmatically create a GradientDrawable
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor, middleColor, endColor});

        // OVERRIDE SCRIM AND SET NEW GRADIENT DRAWABLE
        titleScrim.setBackground(gradient);

        collapsingToolbar.setTitle(entry.title);

        if (app.settings.isRtl())
            if (app.settings.hasLayoutDirection())
            {
                // Right-to-left settings move both the collapsed and the expanded title to the end
                // side.
                collapsingToolbar.setCollapsedTitleGravity(Gravity.END);
                collapsingToolbar.setExpandedTitleGravity(Gravity.BOTTOM | Gravity.END);
            }

        // Clicks on the floating button go to onClick and its reflective call.
        fabFolder.setOnClickListener(this);

        // listActions must point at this same UiHost, because handleResult and the request
        // 66 result call refreshItem on listActions rather than on adapter.
        listView = findViewById(com.zz.invenio.carmen.R.id.listView);
        adapter = new UiHost(this, entry);
        listActions = adapter;
        // The list scrolls vertically through CustomLinearLayoutManager.
        LinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(adapter);
        titleImage = findViewById(com.zz.invenio.carmen.R.id.imTitle);
        // Runs after adapter and listView are assigned, because the container branch needs both
        // for drag handling.
        setupTitleImage();

        // background-image
        final ImageView imageView = findViewById(com.zz.invenio.carmen.R.id.background_image);
        // backgroundImageId -2 hides the background, the repeat drawable is stretched in place at
        // once, and any other id is loaded asynchronously and delivered to handleMessage as what
        // 24.
        if (imageView != null)
            if (Preferences.getInstance().backgroundImageId == -2)
                imageView.setVisibility(View.GONE);
            else if (Preferences.getInstance().backgroundImageId == com.zz.invenio.carmen.R.drawable.repeat_background)
            {
                imageView.setImageDrawable(ContextCompat.getDrawable(this, com.zz.invenio.carmen.R.drawable.repeat_background));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else
            {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader loader = ImageLoader.getQueue();
                ImageLoadQueue queue = ImageLoader.getQueue();
                ImageLoadQueue.ImageRequest request = loader.new ImageRequest(new Handler(this), 24, Preferences.getInstance().backgroundImageId);
                queue.requests.add(request);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Returning true keeps the menu shown whatever the base class added.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Each step is null-checked, since destroy can follow a failed or early-returning
        // onCreate.
        if (app.playerService != null)
            if (app.playerService.outer.playbackListeners != null)
                app.playerService.outer.playbackListeners.remove(this);

        if (adapter != null)
        {
            // The thumbnail target is released and then cleared, so a second pass cannot release
            // it again.
            if (adapter.thumbnailTarget != null)
            {
                adapter.thumbnailTarget.release();
                adapter.thumbnailTarget = null;
            }
        }

        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        // Home sets the empty-entry result before finishing. Every item, including unknown ones,
        // returns true.
        if (itemId == android.R.id.home)
        {
            finishIfEmpty();
            finish();
        }
        else if (itemId == com.zz.invenio.carmen.R.id.action_servmenu)
        {
            String[] folderKinds = new String[]{getLocalizedString(com.zz.invenio.carmen.R.string.blarethap_tso), getLocalizedString(com.zz.invenio.carmen.R.string.reastodt_), getLocalizedString(com.zz.invenio.carmen.R.string.ztosrise_)};

            final AlertDialogBuilder alert = new AlertDialogBuilder(EntityActivity.this);
            // Stored sort modes are 1-based and the dialog is 0-based: a stored 2 preselects index
            // 1, and ChoiceListener adds 1 back when sending.
            final int selectedIndex = (app.library.sortModes.get(3, 1) - 1);
            final EntityActivity.ChoiceListener cl = new ChoiceListener(selectedIndex);

            alert.setTitle(getLocalizedString(com.zz.invenio.carmen.R.string.oicersosleet_e_thvr));
            alert.setSingleChoiceItems(folderKinds, selectedIndex, cl);
            alert.setPositiveButton(getLocalizedString(com.zz.invenio.carmen.R.string.otunt_bko), cl);
            alert.setNegativeButton(getLocalizedString(com.zz.invenio.carmen.R.string.nuoe_ctbtalnc), cl);
            showDialog(alert);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        // Mirrors onResume: the listener is removed and the current track's row is deactivated.
        super.onPause();
        HashSet<PlaybackListener> audioListeners = app.playerService.outer.playbackListeners;
        if (audioListeners != null)
            audioListeners.remove(this);

        if (adapter != null && app.playerService.hasCurrentTrack())
            adapter.deactivateTrack(app.playerService.getTrack());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for playback events and marks the playing track's row, if a track is current.
        app.playerService.addListener(this);

        if (adapter != null && app.playerService.hasCurrentTrack())
            adapter.activateTrack(app.playerService.getTrack());
    }

    @Override
    public void onPlaybackEvent(final Track track, final int action)
    {
        // Actions 1 and 2 activate the row, 3 and 7 deactivate it, and 7 refreshes the items
        // first.
        if (action == 1 || action == 2)
            if (adapter != null)
                adapter.activateTrack(track);

        if (action == 3 || action == 7)
        {
            if (action == 7)
                refreshItems();

            if (adapter != null)
                adapter.deactivateTrack(track);
        }

        if (action == 4)
            if (adapter != null)
            {
                // indexOf gives -1 when the track is not in this list, and that value is stored as
                // is.
                adapter.currentIndex = adapter.tracks.indexOf(track);
                if (adapter.thumbnailTarget!= null) adapter.thumbnailTarget.setEnabled(false);
            }
    }

    @Override
    public void onChildResult(final int requestCode, final Intent data)
    {
        super.onChildResult(requestCode, data);
        // Every child result sets -4 for the caller after the base class handles it.
        setResult(-4);
    }

    @Override
    public void onEntityChanged(final MediaItem entityItem)
    {
        // The header is rebuilt for every change, but a new adapter only for type 0.
        setupTitleImage();

        // if it was a folder...
        if (entityItem.type == 0)
        {
            // A folder gets a new adapter bound to the changed item, and listActions follows
            // it; other types keep the current adapter.
            adapter = new UiHost(this, entityItem);
            listActions = adapter;
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onTracksChanged(final ItemList<MediaItem> removedItems, final ItemList<MediaItem> removedTracks)
    {
        // Removed items still in this list go through the adapter with action -2; the rest are
        // removed from the library track list directly. removedTracks only goes to the base class.
        for (java.util.Iterator<MediaItem> iterator = removedItems.iterator(); iterator.hasNext(); )
        {
            MediaItem trackItem = iterator.next();

            if (adapter.tracks.contains(trackItem))
                adapter.handleChange(trackItem, -2, 2000, "0.4446");
            else
                app.library.tracks.remove(trackItem);
        }

        super.onTracksChanged(removedItems, removedTracks);
        setResult(RESULT_OK);
    }

    @Override
    public void onTracksUpdated(final MediaItem[] items)
    {
        super.onTracksUpdated(items);

        // items must hold at least one element; only the first is passed on, with action -4.
        if (items[0] != null)
            adapter.handleChange(items[0], -4, 2000, "0.4447");
    }

    @Override
    public void onEntityUpdated(int entryAction, int treeId)
    {
        MediaItem entryItem = app.currentItem;
        // The changed item is read from app.currentItem, and entryAction is passed on as the
        // action; treeId is not read here.
        adapter.handleChange(entryItem, entryAction, 2000, "0.4448");
        setResult(RESULT_OK);
    }

    /**
     * Serves as the dialog's item listener and its button listener at once: item clicks update
     * selectedIndex, and initialIndex keeps the opening choice for comparison.
     */
    public final class ChoiceListener implements AlertDialogBuilder.DialogButtonListener, AlertDialogBuilder.ItemClickListener
    {
        public int selectedIndex;
        public final int initialIndex;

        public ChoiceListener(final int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
            this.initialIndex = selectedIndex;
        }

        @Override public void onConfirm(final AlertDialogBuilder alertDialog, final int which)
        {
            // The sort change is sent only by the positive button, and only when the choice differs from the one the
            // dialog opened with; every button dismisses the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE)
                if (selectedIndex != initialIndex)
                {
                    // Converts back to the 1-based sort mode: index 2 is sent as 3.
                    int menuOption = selectedIndex + 1;
                    adapter.handleChange(null, -10, menuOption, "0.44432");
                }

            alertDialog.dismiss();
        }

        @Override public void onItemClick(final AlertDialogBuilder dialog, final int pos, final long id)
        {
            // Only records the choice; nothing is applied until a button is pressed.
            selectedIndex = pos;
        }
    }

    /**
     * Rows can be dragged but not swiped, and each move is written at once.
     */
    public class DragCallback extends ItemTouchHelper.Callback
    {
        public SelectableAdapter itemAdapter;
        public DragCallback(SelectableAdapter adapter)
        {
            this.itemAdapter = adapter;
        }

        @Override public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
        {
            // drag up and down, no swipe
            return 196608;
        }

        /**
         * Swap matches a move between neighbouring positions: moving from 2 to 3 exchanges those
         * two items and notifies the move. Afterwards every item's id is collected in list order
         * and saved as the playlist's songs, so entry must be a Playlist.
         */
        @Override public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder src, final RecyclerView.ViewHolder dest)
        {
            SelectableAdapter adapter = itemAdapter;
            final int fromPosition = src.getAdapterPosition();
            final int toPosition = dest.getAdapterPosition();
            Objects.requireNonNull(adapter);
            // The row moves, and the container keeps its new order.
            Collections.swap(adapter.items, fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);
            final long[] ids = new long[adapter.items.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = ((MediaItem)adapter.items.getItem(i)).id;
            MusicDatabase.getInstance(EntityActivity.this).savePlaylistSongs((Playlist)entry, ids);
            return true;
        }

        /**
         * No swipe direction is enabled, so this has nothing to handle.
         */
        @Override public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir)
        {
        }

        /**
         * A long press on any row starts the drag.
         */
        @Override public boolean isLongPressDragEnabled()
        {
            return true;
        }
    }
}
