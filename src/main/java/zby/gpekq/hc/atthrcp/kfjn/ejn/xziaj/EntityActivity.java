package zby.gpekq.hc.atthrcp.kfjn.ejn.xziaj;

import android.content.Context;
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

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.w.c.n;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.media.player.core.main.base.dialog.AlertDialogBuilder;
import app.media.player.core.main.base.image.ImageLoadQueue;
import app.media.player.core.main.base.settings.Preferences;
import app.player.ui.AppHost;
import app.player.ui.PlaylistBaseActivity;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.UiHost;
import app.media.player.core.main.base.ui.listener.PlaybackListener;
import app.media.player.core.main.base.ui.model.BackupTrack;
import app.media.player.core.main.base.ui.model.ItemRegistry;
import app.media.player.core.main.base.ui.model.MediaItem;
import app.media.player.core.main.base.ui.model.Track;
import app.music.db.FileUtils;
import app.music.db.ItemList;
import app.media.player.core.main.base.widget.Toaster;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Objects;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.asidw.ImageLoader;
import zby.gpekq.hc.atthrcp.kfjn.ejn.xziaj.elqam.CustomLinearLayoutManager;

public class EntityActivity extends AppHost implements PlaybackListener, View.OnClickListener, Handler.Callback
{
    public final String tag = getClass().getSimpleName();
    public MediaItem entry;
    public RecyclerView listView;
    public UiHost adapter;
    public ImageView titleImage;

    @Override
    public void onItemAdded(MediaItem track, Track item)
    {
        adapter.handleChange(item, -2, 2000, "0.44431");
        setResult(-4);
        super.onItemAdded(track, item);
    }

    @Override
    public void refreshState()
    {
        finishIfEmpty();
    }

    @Override
    public void setupSearchListener()
    {
        queryListener = new SearchView.l()
        {
            @Override public boolean b(String query)
            {
                ConnectivityManager cm = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));
                // Any active network counts as connected.
                boolean isConnected = cm.getActiveNetworkInfo() != null;

                if (isConnected)
                {
                    searchView.clearFocus();

                    // Empty or whitespace-only submissions still clear focus but leave the filter
                    // as it was.
                    if (query != null && TextUtils.getTrimmedLength(query) > 0)
                        adapter.applyFilter(query.toLowerCase());

                } else
                    Toaster.makeText(EntityActivity.this, resolveString(com.zz.invenio.carmen.R.string.nooonecn_cnti), 1).show();

                return true;
            }

            @Override public boolean a(String query)
            {
                // Filtering runs on every text change, lowercased like the submitted query.
                adapter.applyFilter(query.toLowerCase());
                return true;
            }
        };
    }

    public final void setupTitleImage()
    {
        final TextView textView = findViewById(com.zz.invenio.carmen.R.id.tv_curr_title);
        // Hidden first; it is shown again only for a registered entry.
        textView.setVisibility(View.GONE);
        ImageLoadQueue loader = ImageLoader.queue();
        if (ItemRegistry.instance().isRegistered(entry))
        {
            ImageLoadQueue.Request request = Objects.requireNonNull(loader).new Request(titleImage, EntityActivity.this, entry, 2131230974, 20);
            loader.requests.add(request);
            textView.setText(entry.name);
            textView.setVisibility(View.VISIBLE);
        }

        else
        {
            final int type = entry.type;

            if (type == 0)
            {
                ImageLoadQueue.Request request = Objects.requireNonNull(loader).new Request(titleImage, EntityActivity.this, entry, 2131231212, 22);
                loader.requests.add(request);
            }

            else if (type == 2)
            {
                ImageLoadQueue.Request request = Objects.requireNonNull(loader).new Request(titleImage, EntityActivity.this, entry, 2131230977, 21);
                loader.requests.add(request);
            }

            else
            {
                // Of the remaining types, only containers get a title image and drag handling.
                if (ItemRegistry.instance().isContainer(entry))
                {
                    ImageLoadQueue.Request request = Objects.requireNonNull(loader).new Request(titleImage, EntityActivity.this, entry, 2131231224, 23);
                    loader.requests.add(request);
                    // attach drag handling to the list
                    DragCallback callback = new DragCallback(adapter);
                    new n(callback).i(listView);
                }
            }
        }
    }

    public void handleResult(final Intent intent)
    {
        // With no "RET" extra nothing changes and no result is set.
        BackupTrack playlistEditedArgs = (BackupTrack)intent.getSerializableExtra("RET");
        if (playlistEditedArgs != null)
        {
            if (ItemRegistry.instance().isRegistered(entry))
            {
                // The new name is normalized before it is compared, so it can be matched with
                // entry.name.
                String newName = FileUtils.normalizePath(playlistEditedArgs.name);
                if (entry.name.equals(newName))
                    selectableAdapter.renameItem(null, -1, "0.4445");
            }

            setResult(RESULT_OK);
        }
    }

    public final void finishIfEmpty()
    {
        // Despite its name this never finishes the activity; it only sets result -2, and only when
        // the entry is not a container, the adapter exists and it holds no tracks. The home button
        // calls finish() right after it.
        if (!ItemRegistry.instance().isContainer(entry))
            if (adapter != null)
                if (adapter.tracks.size() == 0)
                    setResult(-2);
    }

    @Override public boolean handleMessage(final Message msg)
    {
        // Matches the background request posted in onCreate with this activity as the handler
        // callback and 24 as its code; a null bitmap hides the background instead of showing an
        // empty image.
        if (msg.what == 24)
        {
            final ImageView imageView = findViewById(com.zz.invenio.carmen.R.id.background_image);
            final Bitmap bmp = (Bitmap)msg.obj;
            if (bmp == null) imageView.setVisibility(View.GONE);
            else imageView.setImageBitmap(bmp);
        }
        // Returning false lets the Handler's own handleMessage also see the message.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // An exception from any branch is printed and dropped, so the activity stays open and the
        // result is left as it was.
        try
        {
            if (requestCode == 1)
                handleResult(data);

            else if (requestCode == 11)
            {
                refreshEntity();
                setResult(RESULT_OK);
            }

            else if (requestCode == 66)
            {
                selectableAdapter.renameItem(null, -1, "0.4446");
                setResult(RESULT_OK);
            }

            else if (requestCode == 147)
            {
                super.onChildResult(resultCode, data);
                setResult(-4);
            }

            else if (requestCode == 1111)
            {
                // This result carries redirect extras; when either is absent its value is -1.
                if (resultCode == 5820784)
                {
                    long redirectData = data.getLongExtra("redirect_ent_id", -1);
                    int redirectId = data.getIntExtra("redirect_id", -1);
                    finishWithRedirect(redirectData, redirectId);
                }
                else if (resultCode == RESULT_OK)
                {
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
        screenType = "C";
        layoutRes = com.zz.invenio.carmen.R.layout.content_layout;
        lightLayoutRes = com.zz.invenio.carmen.R.layout.content_layout_light;
        requestId = 6661;
        // The theme and the no-title feature are set before super.onCreate, because a window
        // feature has to be requested before any content view is set.
        setTheme(app.currentTheme());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(b);
        // When recreated is set, nothing below runs: entry, adapter, listView and titleImage all
        // keep their current values.
        if (recreated)
            return;

        final boolean loaded = loadEntry(false);

        // If the entry cannot be loaded, the container is cleared and the empty state shown; entry
        // stays unset and no adapter is created.
        if (!loaded)
        {
            container.removeAllViews();
            showEmptyState();
            return;
        }

        // Read only after loadEntry succeeded, since the current item comes from the app after
        // that call.
        entry = app.currentItem();

        F(findViewById(com.zz.invenio.carmen.R.id.toolbar));

        b.b.c.a_2 actionBar = A();
        if (actionBar != null)
        {
            Drawable icon = b.g.d.a_2.c(EntityActivity.this, com.zz.invenio.carmen.R.drawable.cmakec_nu_ib);

            if (app.selectionTheme.style == 6)
                icon.setColorFilter(app.selectionTheme.tintColor, PorterDuff.Mode.MULTIPLY);

            if (layoutDirection.isRtl())
                if (layoutDirection.isMirrored())
                {
                    final Rect bounds = icon.getBounds();
                    // The icon is wrapped so it is drawn turned 180 degrees, for right-to-left
                    // mirrored layouts only. The pivot is the centre of the bounds taken before
                    // wrapping, with integer halves, so a 48x48 icon turns about (24, 24).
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

            actionBar.s(icon);
            actionBar.p(true);
        }

        final FloatingActionButton fabFolder = findViewById(com.zz.invenio.carmen.R.id.upload_image_button_content);
        c.f.b.d.d.f_2 collapsingToolbar = findViewById(com.zz.invenio.carmen.R.id.collapsing_toolbar);
        final View titleScrim = findViewById(com.zz.invenio.carmen.R.id.title_scrim);

        int flatUIColors = app.selectionTheme.accentColor;
        int alpha = 180;
        // Gradient stops from bottom to top: accent color at alpha 180 of 255 (about 70%), then
        // black at 120, then fully transparent at the top.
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

        if (layoutDirection.isRtl())
            if (layoutDirection.isMirrored())
            {
                collapsingToolbar.setCollapsedTitleGravity(Gravity.END);
                collapsingToolbar.setExpandedTitleGravity(Gravity.BOTTOM | Gravity.END);
            }

        fabFolder.setOnClickListener(this);

        // selectableAdapter must point at this same UiHost, because handleResult and the request
        // 66 result call renameItem on selectableAdapter rather than on adapter.
        listView = findViewById(com.zz.invenio.carmen.R.id.listView);
        adapter = new UiHost(this, entry);
        selectableAdapter = adapter;
        LinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(this);
        mLayoutManager.D1(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(adapter);
        titleImage = findViewById(com.zz.invenio.carmen.R.id.imTitle);
        // This must run after adapter and listView are assigned, since for a container it builds
        // the drag callback from adapter and attaches it to listView.
        setupTitleImage();

        // background-image
        final ImageView imageView = findViewById(com.zz.invenio.carmen.R.id.background_image);
        if (imageView != null)
            if (Preferences.instance().backgroundId == -2)
                imageView.setVisibility(View.GONE);
            else if (Preferences.instance().backgroundId == -2)
            {
                imageView.setImageDrawable(b.g.d.a_2.c(this, com.zz.invenio.carmen.R.drawable.repeat_background));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else
            {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader loader = ImageLoader.queue();
                ImageLoadQueue queue = ImageLoader.queue();
                ImageLoadQueue.Request request = loader.new Request(new Handler(this), 24, Preferences.instance().backgroundId);
                queue.requests.add(request);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The listener added in onResume is removed in onPause as well; removing it again from the
        // HashSet here has no effect if it is already gone.
        if (app.playerService != null)
            if (app.playerService.outer.playbackListeners != null)
                app.playerService.outer.playbackListeners.remove(this);

        if (adapter != null)
        {
            if (adapter.thumbnailTarget != null)
            {
                adapter.thumbnailTarget.release();
                // Cleared after release so a later pass does not release it twice.
                adapter.thumbnailTarget = null;
            }
        }

        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finishIfEmpty();
            finish();
        }
        else if (itemId == com.zz.invenio.carmen.R.id.action_servmenu)
        {
            String[] folderKinds = new String[]{resolveString(com.zz.invenio.carmen.R.string.blarethap_tso), resolveString(com.zz.invenio.carmen.R.string.reastodt_), resolveString(com.zz.invenio.carmen.R.string.ztosrise_)};

            final AlertDialogBuilder alert = new AlertDialogBuilder(EntityActivity.this);
            // The stored sort mode is 1-based and the dialog index is 0-based, so a stored 2
            // preselects the second option (index 1).
            final int selectedIndex = (App.context.config.sortModes[3] - 1);
            final EntityActivity.ChoiceListener cl = new ChoiceListener(selectedIndex);

            alert.setTitle(resolveString(com.zz.invenio.carmen.R.string.oicersosleet_e_thvr));
            alert.setSingleChoiceItems(folderKinds, selectedIndex, cl);
            alert.setPositiveButton(resolveString(com.zz.invenio.carmen.R.string.nuoe_ctbtalnc), cl);
            alert.setNegativeButton(resolveString(com.zz.invenio.carmen.R.string.otunt_bko), cl);
            showDialog(alert);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        HashSet<PlaybackListener> audioListeners = App.context.playerService.outer.playbackListeners;
        if (audioListeners != null)
            audioListeners.remove(this);

        // Mirrors onResume: the playing track is marked active while the screen is visible and
        // inactive once it is paused.
        if (App.context.playerService.hasCurrentTrack())
            adapter.deactivateTrack(App.context.playerService.currentTrack());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        App.context.playerService.addListener(this);

        if (App.context.playerService.hasCurrentTrack())
            adapter.activateTrack(App.context.playerService.currentTrack());
    }

    @Override
    public void onItemAction(final Track track, final int action)
    {
        // Actions 1 and 2 mark the track active; 3 and 7 mark it inactive, and 7 reloads the list
        // before that.
        if (action == 1 || action == 2)
            if (adapter != null)
                adapter.activateTrack(track);

        if (action == 3 || action == 7)
        {
            if (action == 7)
                refreshList();

            if (adapter != null)
                adapter.deactivateTrack(track);
        }

        if (action == 4)
            if (adapter != null)
            {
                // indexOf gives -1 when the track is not in this list.
                adapter.currentIndex = adapter.tracks.indexOf(track);
                if (adapter.thumbnailTarget!= null) adapter.thumbnailTarget.setEnabled(false);
            }
    }

    @Override
    public void onChildResult(final int requestCode, final Intent data)
    {
        super.onChildResult(requestCode, data);
        setResult(-4);
    }

    @Override
    public void onEntityChanged(final MediaItem entityItem)
    {
        setupTitleImage();

        // if it was a folder...
        if (entityItem.type == 0)
        {
            // A folder gets a new adapter bound to the changed item, and selectableAdapter follows
            // it; other types keep the current adapter.
            adapter = new UiHost(this, entityItem);
            selectableAdapter = adapter;
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onEntitiesRemoved(final ItemList<MediaItem> removedItems, final ItemList<MediaItem> removedTracks)
    {
        // Items shown in this list go through the adapter; all others are removed from the library
        // tracks directly. Local handling runs before the superclass sees the removal.
        for (java.util.Iterator<MediaItem> iterator = removedItems.iterator(); iterator.hasNext(); )
        {
            MediaItem trackItem = iterator.next();

            if (adapter.tracks.contains(trackItem))
                adapter.handleChange(trackItem, -2, 2000, "0.4446");
            else
                app.library.tracks.remove(trackItem);
        }

        super.onEntitiesRemoved(removedItems, removedTracks);
        setResult(RESULT_OK);
    }

    @Override
    public void onEntitiesSelected(final MediaItem[] items)
    {
        super.onEntitiesSelected(items);

        // Only the first selected item is passed on; an empty array throws here.
        if (items[0] != null)
            adapter.handleChange(items[0], -4, 2000, "0.4447");
    }

    @Override
    public void onEntityUpdated(int entryAction, int treeId)
    {
        MediaItem entryItem = app.lastItem;
        adapter.handleChange(entryItem, entryAction, 2000, "0.4448");
        setResult(RESULT_OK);
    }

    public final class ChoiceListener implements AlertDialogBuilder.DialogButtonListener, AlertDialogBuilder.ItemClickListener
    {
        public int selectedIndex;
        public final int initialIndex;

        public ChoiceListener(final int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
            this.initialIndex = selectedIndex;
        }

        @Override public void onClick(final AlertDialogBuilder alertDialog, final int which)
        {
            // The sort change is sent only when which is 1 and the choice differs from the one the
            // dialog opened with; every button dismisses the dialog.
            if (which == 1)
                if (selectedIndex != initialIndex)
                {
                    // Converted back to the 1-based sort mode, e.g. index 1 becomes 2.
                    int menuOption = selectedIndex + 1;
                    adapter.handleChange(null, -10, menuOption, "0.44432");
                }

            alertDialog.dismiss();
        }

        @Override public void onItemClick(final AlertDialogBuilder dialog, final int pos, final long id)
        {
            // A row tap only records the choice; nothing is applied until a button is pressed.
            selectedIndex = pos;
        }
    }

    public class DragCallback extends n.d_2
    {
        public SelectableAdapter itemAdapter;
        public DragCallback(SelectableAdapter adapter)
        {
            this.itemAdapter = adapter;
        }

        @Override public int e(final RecyclerView recyclerView, final RecyclerView.c0 viewHolder)
        {
            // drag up and down, no swipe
            return 196608;
        }

        @Override public boolean i(final RecyclerView recyclerView, final RecyclerView.c0 src, final RecyclerView.c0 dest)
        {
            SelectableAdapter adapter = itemAdapter;
            final int fromPosition = src.e();
            final int toPosition = dest.e();
            Objects.requireNonNull(adapter);
            return true;
        }

        @Override public void k(final RecyclerView.c0 viewHolder, final int swipeDir)
        {
        }

        @Override public boolean g()
        {
            return true;
        }
    }
}
