package zby.gpekq.hc.atthrcp.kfjn.ejn.penhu;

import android.content.Intent;

import java.util.ArrayList;

import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.converter.AudioConverterActivity;

/**
 * The conversion actions the menus and the file browser load by name.
 */
public class bdaroyhush388
{
    /** The converter on the files of the items: a track's own, a group's tracks'. */
    public void callAudioConverterActivity(final BaseActivity activity, final ItemList items) {
        final ArrayList<String> paths = new ArrayList<>();
        for (final Object item : items) {
            for (final Track track : App.instance.library.getTracks((MediaItem)item, null)) {
                paths.add(track.path);
            }
        }
        this.callAudioConverterActivity(activity, paths, null, null);
    }

    /** The converter's request: its result tells the screen that converted files joined the library. */
    public static final int CONVERT_REQUEST = 5;

    /** The converter on the files. */
    public void callAudioConverterActivity(final BaseActivity activity, final ArrayList files, final long[] ids, final ArrayList extra) {
        activity.startActivityForResult(new Intent(activity, AudioConverterActivity.class).putStringArrayListExtra("paths", new ArrayList<String>(files)), CONVERT_REQUEST);
    }

    /** The folder chosen in the file browser goes back as "cd". */
    public void initResultIntent(final Intent intent, final String path) {
        intent.putExtra("cd", path);
    }
}
