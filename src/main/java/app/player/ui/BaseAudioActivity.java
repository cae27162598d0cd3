/*
 * Base activity for audio screens that gives empty default handlers for track and playlist events
 * and leaves onTracksChanged to subclasses. It sends two permission codes and an audio-conversion
 * request to helper classes that it loads by name through reflection. onCreate applies the app's
 * layout direction setting. onChildResult takes a returned image Uri and queues it for the current
 * item. permissionRequestCode is read when a permission is granted, so callers set it before the
 * permission flow completes.
 */
package app.player.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zz.invenio.carmen.R;

import app.player.dialog.AlertDialogBuilder;
import app.image.ImageLoadQueue;
import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import player.image.ImageLoader;

public abstract class BaseAudioActivity extends BaseActivity
{
    /**
     * Starts at -1 and is passed to the reflective grant handler as its second argument.
     */
    public int permissionRequestCode;

    public BaseAudioActivity() {
        this.permissionRequestCode = -1;
    }

    public abstract void onTracksChanged(final ItemList<MediaItem> p0, final ItemList<MediaItem> p1);

    public void onTracksUpdated(final MediaItem[] array) {
    }

    public void onPlaylistChanged() {
    }

    public void onTrackChosen(final MediaItem mediaItem) {
    }

    public void onItemMoved(final int from, final int to) {
    }

    @Override
    public void onPermissionDenied(final int n) {
        // Only codes 234 and 244 reach the handler; any other code returns at once.
        if (n != 234) {
            if (n != 244) {
                return;
            }
        }
        // The handler class is found by name and built with this activity. If the lookup, the
        // construction or the call throws, the exception is caught and nothing further happens.
        try {
            final Class<?> forName = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.fhrtl.fpbifwdlup400");
            final Object handler = forName.getConstructor(BaseActivity.class).newInstance(this);
            forName.getDeclaredMethod("performDeniedPermission", Integer.TYPE).invoke(handler, n);
        }
        catch (Exception ex) {}
    }

    @Override
    public void onPermissionGranted(final int n) {
        if (n != 234) {
            if (n != 244) {
                return;
            }
        }
        try {
            final Class<?> forName = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.fhrtl.fpbifwdlup400");
            final Object handler = forName.getConstructor(BaseActivity.class).newInstance(this);
            // The grant handler receives the code, permissionRequestCode and a null Uri, in that
            // order.
            forName.getDeclaredMethod("performGrantPermission", Integer.TYPE, Integer.TYPE, Uri.class).invoke(handler, n, this.permissionRequestCode, null);
        }
        catch (Exception ex) {}
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finished is checked after super.onCreate, so when the base class has already ended this
        // activity no settings are applied.
        if (this.finished) {
            return;
        }
        final App.Settings settings = this.app.settings;
        if (settings.hasLayoutDirection()) {
            // Direction 1 is right-to-left and 0 is left-to-right. When the settings define no
            // direction, the window keeps its default.
            this.getWindow().getDecorView().setLayoutDirection((int)(settings.isRtl() ? 1 : 0));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        final App.Settings settings = this.app.settings;
    }

    /**
     * Creates the converter with its no-argument constructor and hands it this activity and the
     * list. A failure at any step is caught and ignored.
     */
    public void startAudioConverter(final ItemList<MediaItem> list) {
        try {
            final Class<?> forName = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.penhu.bdaroyhush388");
            final Object converter = forName.newInstance();
            forName.getDeclaredMethod("callAudioConverterActivity", BaseActivity.class, ItemList.class).invoke(converter, this, list);
        }
        catch (Exception ex) {}
    }

    /**
     * resultCode -1 is RESULT_OK and 0 is RESULT_CANCELED; any other code does nothing. On success
     * with data, the returned Uri is queued as an image request for app.currentItem and the items
     * are refreshed. On cancel, a dialog with a title and one positive button without a listener
     * is shown.
     */
    public void onChildResult(final int resultCode, final Intent data) {
        if (resultCode == -1 && data != null) {
            final MediaItem currentItem = this.app.currentItem;
            final Uri uri = data.getData();
            final ImageLoadQueue queue = ImageLoader.getQueue();
            final ImageLoadQueue.ImageRequest request = queue.new ImageRequest(uri, this, currentItem, -2, 1);
            queue.requests.add(request);
            this.refreshItems();
        }
        else if (resultCode == 0) {
            final AlertDialogBuilder i = new AlertDialogBuilder(this);
            i.setTitle(this.getLocalizedString(R.string._odngmc_leeuishottifa_tdalno_));
            i.setPositiveButton(this.getLocalizedString(R.string.nuoe_ctbtalnc), (AlertDialogBuilder.DialogButtonListener)null);
            this.showDialog(i);
        }
    }
}
