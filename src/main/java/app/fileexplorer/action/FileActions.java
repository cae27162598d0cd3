/*
 * Implements the file-system side of the browser, where every path is a plain String cast from
 * Object: it browses and opens folders, opens, shares and renames files, and keeps the app's track
 * library in step. openItem hands a file path to a LoadTask, buildResults builds a list of
 * converted location, mime type, extension and original path, and onResultsReady reads a list in
 * that layout to pick the music player, the archive dialog or a generic viewer. Library changes
 * edit App.instance.library.tracks, call a class loaded by name through reflection, notify the
 * media scanner and set RESULT_OK on the activity. readInitialItem and createIntent both branch on
 * purpose: 2 reads and stores a directory preference for a holder, and 3 fills a result intent
 * through another reflected class.
 */
package app.fileexplorer.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zz.invenio.carmen.R;

import androidx.documentfile.provider.DocumentFile;

import app.util.DocumentFiles;
import app.player.util.StorageManager;
import app.player.util.Toaster;
import app.player.dialog.AlertDialogBuilder;
import app.explorer.browser.BrowserBase;
import app.locale.LocaleConfig;
import app.player.ui.track.BackupTrack;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.music.db.FileUtils;
import app.music.db.ItemList;
import helper.SqlHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

public class FileActions extends BrowserBase {

    public FileActions(Bundle params, BrowserActivity activity) {
        super(params, activity);
    }

    /**
     * Checks that the total size of the sources is less than the usable space
     * on the partition of the destination, mPath.
     */
    @Override
    public boolean hasFreeSpace(Object mPath, ArrayList sources) {
        final String path = (String)mPath;
        // free stays -1 until the first existing source is seen, then the destination's partition
        // is measured. Sources that do not exist add nothing. If none exists, req is 0 and free is
        // -1, so the check fails and the toast is shown.
        long req = 0, free = -1;
        // The unchecked cast means every element must be a String; any other element throws
        // ClassCastException inside the loop.
        for(String item : (ArrayList<String>) sources) {
            File f = new File(item);
            if(f.exists()) {
                req += f.length();
                // The partition is measured at most once, for the first existing source.
                if(free < 0) free = new File(path).getUsableSpace();
            }
        }
        // Example: existing sources of 3 MB and 2 MB against 4 MB free give req 5 MB, 4 > 5 is
        // false, so the toast is shown. Free space exactly equal to req also fails, because the
        // test is strict.
        final boolean result = (free > req);
        if(!result)
            Toaster.make(activity, activity.getLocalizedString(R.string.rohr_runsagtoto_eneoe_rg), 1).show();
        return result;
    }

    /** Whether the current directory can be chosen. */
    @Override
    public boolean canAct() {
        final File dir = new File((String)this.dataSource.currentPath);
        if(dir.isDirectory()) {
            if(dir.canWrite()) {
                // If folder without write protection, just enable the button.
                return true;
            } else {
                // If the folder is on external storage, depend on the granted write access.
                final String externalRoot = StorageManager.getInstance().getRemovablePath();
                // The folder counts as removable storage when its absolute path contains the
                // removable root anywhere in it.
                if(StorageManager.getInstance().hasRemovableStorage() && externalRoot != null && dir.getAbsolutePath().contains(externalRoot)) {
                    if(StorageManager.getInstance().hasTreePermission()) {
                        final boolean access = StorageManager.getInstance().hasTreePermission();
                        if(access) return true;
                    } else {
                        Toaster.make(activity, activity.getLocalizedString(R.string.tipn__qode_esdii_ogwiemo_rmstilgarserru), 1).show();
                        // This call returns false even after asking, so the user has to try again
                        // once access is granted.
                        activity.requestStorageAccess();
                    }
                } else {
                    // Inform the user and refuse this directory.
                    Toaster.make(activity, activity.getLocalizedString(R.string.on_aitoorblia_nie_ltswct)+dir.getAbsolutePath(), 1).show();
                }
            }
        }
        // Non-directories and every refused case end here.
        return false;
    }

    @Override
    public boolean openFolder(Object obj) {
        // Returns true for any directory, even an unreadable one, so the caller knows a folder was
        // handled; false means the path is not a directory.
        final String path = (String)obj;
        final File dir = new File(path);
        if(dir.isDirectory()) {
            if(dir.canRead()) {
                // Unlike openItem, this passes only the last name segment of the path and the flag
                // false to loadFolder.
                this.loadFolder(FileUtils.getFileName(path, null), false);
            } else {
                Toaster.make(activity, activity.getLocalizedString(R.string.miren_pcts_saeioarsnd), 0).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void openItem(Object obj) {
        String path = (String)obj;
        File f = new File(path);
        if(f.isDirectory()) {
            // A path ending in "emulated", such as "/storage/emulated", is extended with "/0"
            // before it is opened.
            if(path.endsWith("emulated")) {
                path = SqlHelper.concat(path, "/0");
            }
            // The File is rebuilt so that the read check applies to the adjusted path.
            f = new File(path);
            if(f.canRead()) {
                // Load folder content for display; the path is absolute, so "emulated" reaches its "/0"
                this.loadFolder(path, true);
            } else {
                Toaster.make(this.activity, activity.getLocalizedString(R.string.miren_pcts_saeioarsnd), 0).show();
            }
        } else {
            path = f.getAbsolutePath();
            // Resolve and open the file in a background task.
            (new LoadTask(8, null)).execute(path);
        }
    }

    /** Adds a copy of the library entry at result[0] with the new path result[1]. */
    @Override
    public void onItemsFound(ArrayList result) {
        // result.get(0) is the old path and result.get(1) the new one; only the first track whose
        // path equals the old path exactly is copied.
        final ItemList<BackupTrack> songs = App.instance.library.tracks;
        final Iterator<BackupTrack> iterator = songs.iterator();
        BackupTrack song;

        while(iterator.hasNext()) {
            song = iterator.next();
            if(song.path.equals(result.get(0))) {
                final BackupTrack copy = song.copy();
                copy.path = (String) result.get(1);

                // The copy's info is looked up in the registry by the new file's modification time
                // and path.
                copy.setInfo(ItemRegistry.getInstance().find(new File(copy.path).lastModified(), copy.path), null);

                MediaScannerConnection.scanFile(activity, new String[]{(String) result.get(1)}, new String[]{"audio/*"}, null);

                try {
                    // Failures of the reflective "addNewPathToDownloadedTable" call are only
                    // printed, and the copy is still added below.
                    final Class<?> handler = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
                    final Method invoke = handler.getDeclaredMethod("addNewPathToDownloadedTable", Context.class, String.class, String.class, BackupTrack.class);
                    final Object driver = handler.newInstance();
                    invoke.invoke(driver, activity, result.get(0), result.get(1), copy);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The loop stops right after this add, so the iterator is never advanced once the
                // list has changed.
                App.instance.library.tracks.add(copy);
                activity.setResult(Activity.RESULT_OK);
                break;
            }
        }
    }

    @Override
    public void removeFromLibrary(Object arg) {
        final String path = (String)arg;
        final ItemList<BackupTrack> library = App.instance.library.tracks;
        // index stays -1 when no track has this path; then nothing is removed and no result is
        // set.
        int index = -1;

        for(int i = 0; i < library.size(); i++) {
            if(library.getItem(i).path.equals(path)) {
                index = i;
                // Remove the track from the stored tables as well.
                try {
                    final Class<?> handler = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
                    final Method invoke = handler.getDeclaredMethod("deleteTrack", Context.class, BackupTrack.class);
                    final Object driver = handler.newInstance();
                    invoke.invoke(driver, activity, library.getItem(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Delete the track's content entry
                final Uri uri = DocumentFiles.getContentUri(library.getItem(i));
                try {
                    App.instance.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                break;
            }
        }
        if(index >= 0) {
            // Removal waits until after the loop, so the list is not shortened while it is being
            // indexed.
            library.remove(index);
            activity.setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public String currentPath() {
        return (String)this.dataSource.currentPath;
    }

    @Override
    public String getItemTitle(Object path) {
        return FileUtils.getFileName((String)path, null);
    }

    @Override
    public String getSummary(ArrayList filePaths) {
        // Gives the first path, or null for a null or empty list.
        return (filePaths != null && filePaths.size() != 0) ? (String) filePaths.get(0) : null;
    }

    @Override
    public Object getParent(Object path) {
        return FileUtils.getFileName((String)path, null);
    }

    @Override
    public boolean isLoading() {
        return ((String)this.dataSource.currentPath).equals("/");
    }

    @Override
    public String toPathString(Object path) {
        return (String)path;
    }

    @Override
    public void onResultsReady(ArrayList params) {
        // Expects the layout built by buildResults: index 0 is the converted location (null for
        // audio), 1 the mime type, 2 the extension with its dot, 3 the original path.
        final String realPath = (String) params.get(0);
        final String type = (String) params.get(1); // Fetch mime type.
        final String extxt = (String) params.get(2); // File extension.
        final String pathformat = (String) params.get(3);
        if(type != null) {
            // Audio is opened from the original path at index 3, not from the converted location.
            if(type.startsWith("audio")) {
                openMusicPlayer(Uri.parse(pathformat));
            } else if(extxt.equalsIgnoreCase(".zip")) {
                openArchive(pathformat);
            } else {
                String loc = (String) params.get(0);
                if(loc.startsWith("/")) {
                    loc = "file://"+loc;
                }
                openFile(Uri.parse(loc), type);
            }
        } else {
            // With no resolved mime type, the user is asked to pick a type for the original path.
            showTypeDialog(new AlertDialogBuilder(activity), pathformat);
        }
    }

    @Override
    public void onShareReady(ArrayList result) {
        // Each incoming string is parsed as a URI; the list is also reused below for the
        // permission grants.
        ArrayList<Uri> source = new ArrayList<>(result.size());
        for(String s : (ArrayList<String>) result) {
            source.add(Uri.parse(s));
        }
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_STREAM, source);

        final Intent chooser = Intent.createChooser(intent, activity.getLocalizedString(R.string.twasm_rudrhoinden_e_me));
        // Every activity that can take the share is granted read and write access to every shared
        // URI before the chooser starts.
        final List<ResolveInfo> resInfoList = App.instance.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (Uri uri : source) {
                App.instance.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The chooser, not the bare intent, is started, so the user picks the receiver.
        activity.startActivity(chooser);
    }

    /** Lets the user pick one of the given paths by its name. */
    @Override
    public void onFolderCreated(ArrayList paths) {
        // A null or empty list shows no dialog.
        final int len = (paths != null) ? paths.size() : 0;
        if(len != 0) {
            String nm;
            final String[] names = new String[len];
            for(int i = 0; i < len; i++) {
                nm = (String) paths.get(i);
                // The name is the text after the last "/": "/a/b/c" gives "c", and a string with
                // no "/" is kept whole, since lastIndexOf gives -1 and the substring starts at 0.
                names[i] = nm.substring(nm.lastIndexOf("/")+1, nm.length());
            }
            final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
            // The listener gets the same list, so the index of a picked name is also the index of
            // its full path.
            dialog.setItems(names, new FolderPickListener(this, paths));
            activity.showDialog(dialog);
        }
    }

    /** A zip offers to be extracted into the folder shown. */
    public void openArchive(final String path) {
        final AlertDialogBuilder ask = new AlertDialogBuilder(activity);
        ask.setTitle(FileUtils.getFileName(path, null));
        // Confirming dismisses the dialog first, then combines the archive with the folder
        // currently shown.
        ask.setPositiveButton(activity.getLocalizedString(R.string.twzum_rudinoinden_p_me), (dialog, which) -> {
            dialog.dismiss();
            this.combineItems(path, this.currentPath());
        });
        ask.setNegativeButton(activity.getLocalizedString(R.string.nuoe_ctbtalnc), null);
        activity.showDialog(ask);
    }

    @Override
    public void navigateTo(String path) {
        // The label is set after the list update, so it reads currentPath as openRoot left it.
        this.updateList(this.dataSource.openRoot(path));
        this.pathLabel.setText(this.currentPath());
    }

    @Override
    public Object readInitialItem(Bundle savedInstanceState, Intent settings) {
        // A saved location takes precedence over every purpose.
        if(savedInstanceState != null) {
            return savedInstanceState.getString("location");
        } else if(this.purpose == 1) {
            String path = settings.getStringExtra("location");
            if(path != null) {
                // The last segment is dropped, e.g. "/a/b/song.mp3" gives "/a/b". A path with no
                // "/" makes substring(0, -1) throw StringIndexOutOfBoundsException.
                path = path.substring(0, path.lastIndexOf("/"));
            }
            return path;
        } else if(this.purpose == 2) {
            // The holder that asked for a directory.
            int id = settings.getIntExtra("CH_T", -1);
            CharSequence title = null;
            String path = null;
            final String mu = activity.getLocalizedString(R.string.ctsgd_utre_oreeli_eienymmcit_ts_stttii);
            final String tu = activity.getLocalizedString(R.string.ftsgd_otre_oreeli_eienymncit_tt_stttii);
            final String he = activity.getLocalizedString(R.string.mtsgd_ltre_oreelr_eienymacit_ta_stttii);
            final String tn = activity.getLocalizedString(R.string.me_eiontnete_gtyt_so_rnetrgtdiciisttl_eri);
            final String ne = LocaleConfig.getInstance().downloadTitle;
            // Each holder id selects a title and the preference key whose stored folder is opened
            // first. The two storage holders take their paths from StorageManager instead.
            switch(id) {
                case R.id.musicHolder:
                    title = mu;
                    path = prefs.get("music_path");
                    break;
                case R.id.ringtoneHolder:
                    title = tn;
                    path = prefs.get("ringtone_path");
                    break;
                case R.id.dnHolder:
                    title = ne;
                    path = prefs.get("d_path");
                    break;
                case R.id.alarmHolder:
                    title = he;
                    path = prefs.get("alarm_path");
                    break;
                case R.id.notifHolder:
                    title = tu;
                    path = prefs.get("notif_path");
                    break;
                case R.id.internal_storage_holder:
                    title = "Set shared internal storage directory";
                    path = StorageManager.getInstance().getPrimaryPath(false);
                    break;
                case R.id.external_storage_holder:
                    title = "Set shared external storage directory";
                    path = StorageManager.getInstance().getRemovablePath();
                    break;
            }
            activity.actionLabel.setText(title);
            activity.actionLabel.setVisibility(View.VISIBLE);
            // The holder id is kept as the label's tag next to the visible title.
            activity.actionLabel.setTag(id);
            return path;
        } else if(this.purpose == 3) {
            String path = settings.getStringExtra("location");
            if(path != null) {
                path = path.substring(0, path.lastIndexOf("/"));
            }
            activity.actionLabel.setText(activity.getLocalizedString(R.string.rcnbioitlscpet_eketrr_dcy_e));
            activity.actionLabel.setVisibility(View.VISIBLE);
            activity.actionLabel.setTag(0);
            return path;
        } else {
            // Any other purpose starts at the default storage path.
            return StorageManager.getInstance().getDefaultPath();
        }
    }

    /** Opens the item at the given path with a viewer for its mime type. */
    @Override
    public void openAs(Object result, String type) {
        final String path = (String)result;
        final ArrayList<String> uris = new ArrayList<>();
        uris.add(path);
        // The path is converted in a one-element list; if no conversion comes back, nothing is
        // opened.
        final ArrayList<String> converted = this.dataSource.getShareUris(uris);
        if(converted != null && converted.size() > 0) {
            final Uri uri = Uri.parse(converted.get(0));
            if(type.startsWith("audio")) {
                String loc = path;
                if(loc.startsWith("/")) {
                    loc = "file://"+loc;
                }
                openMusicPlayer(Uri.parse(loc));
            } else {
                openFile(uri, type);
            }
        }
    }

    @Override
    public Intent createIntent(View view) {
        if(this.purpose == 2) {
            // When the current folder cannot be chosen, this falls through to return null.
            if(this.canAct()) {
                final int id = (Integer)view.getTag();
                // The current folder is stored under the key of the holder read from the view's
                // tag. The two storage holders store nothing here, yet still get an intent.
                switch(id) {
                    case R.id.musicHolder:
                        SqlHelper.putString(prefs.store, "music_path", (String)this.dataSource.currentPath);
                        break;
                    case R.id.ringtoneHolder:
                        SqlHelper.putString(prefs.store, "ringtone_path", (String)this.dataSource.currentPath);
                        break;
                    case R.id.dnHolder:
                        SqlHelper.putString(prefs.store, "d_path", (String)this.dataSource.currentPath);
                        break;
                    case R.id.alarmHolder:
                        SqlHelper.putString(prefs.store, "alarm_path", (String)this.dataSource.currentPath);
                        break;
                    case R.id.notifHolder:
                        SqlHelper.putString(prefs.store, "notif_path", (String)this.dataSource.currentPath);
                        break;
                }
                final Intent intent = new Intent();
                try {
                    // The chosen folder is returned to the caller in the "cd" extra.
                    intent.putExtra("cd", (String)this.dataSource.currentPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                return intent;
            }
        } else if(this.purpose == 3) {
            if(this.canAct()) {
                final Intent intent = new Intent();
                try {
                    final Class<?> handler = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.penhu.bdaroyhush388");
                    final Object driver = handler.getConstructor().newInstance();
                    final Method invoke = handler.getDeclaredMethod("initResultIntent", Intent.class, String.class);
                    // Reflection failures are swallowed, so an intent without extras can still be
                    // returned.
                    invoke.invoke(driver, intent, this.dataSource.currentPath);
                } catch (Exception pass) { }
                return intent;
            }
        }
        return null;
    }

    @Override
    public ArrayList<String> buildResults(Object[] mArgs) {
        // Result layout: converted path or null, mime type, extension, original path.
        String[] args = new String[mArgs.length];
        // Copies the arguments into a String array; a non-String argument throws
        // ClassCastException.
        ListIterator<Object> iterator = Arrays.asList(mArgs).listIterator();
        int i = 0;
        while(iterator.hasNext()) {
            args[i++] = (String)iterator.next();
        }
        final String path = args[0];
        String mime;
        try {
            // A failed lookup leaves mime null, which makes onResultsReady ask the user for a
            // type.
            mime = this.dataSource.resolveMimeType(path);
        } catch (Exception e) {
            e.printStackTrace();
            mime = null;
        }
        String txext;
        try {
            // The extension keeps its dot: "/a/b.mp3" gives ".mp3", and "/a.b/c" gives ".b/c".
            // With no dot, substring(-1) throws and the extension becomes "".
            txext = (path).substring(path.lastIndexOf("."), (path).length());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            txext = "";
        }
        ArrayList<String> locations;
        // Audio needs no converted location, so a null placeholder takes index 0. Any other type
        // converts all arguments.
        if(mime != null && mime.startsWith("audio")) {
            locations = new ArrayList<>();
            locations.add(null); // Absolute path.
        } else {
            locations = this.dataSource.getShareUris(new ArrayList<>(Arrays.asList(args)));
        }
        // These three entries land at indexes 1 to 3 only when the location list holds exactly one
        // entry, which onResultsReady relies on.
        locations.add(mime);
        locations.add(txext);
        locations.add(path); // File path.
        return locations;
    }

    /** Renames the item at params[0] to the name params[1], directly or through its document file,
     * and updates the library paths. Returns the new path, or null if renaming failed. */
    @Override
    public ArrayList<String> renameItem(Object[] params) {
        final String name = (String)params[1]; // New item name
        final String path = (String)params[0]; // Current path
        final File source = new File(path);
        // The target is the new name appended to the parent path of the old one.
        final String target = FileUtils.getParentPath(path)+name;

        boolean result = false;
        // A writable file is renamed through java.io; otherwise the document file is renamed,
        // which takes only the new name.
        if(source.canWrite()) {
            result = source.renameTo(new File(target));
            // Keep the file when it was renamed to its own path, in any letter case.
            if(result && !source.getAbsolutePath().equalsIgnoreCase(new File(target).getAbsolutePath()))
                source.delete();
        } else {
            // No direct write access, rename through the document file.
            DocumentFile df = DocumentFiles.fromPath(path);
            if(df != null) {
                result = df.renameTo(name);
            }
        }
        // The library and scanner are updated only after a successful rename.
        if(result) {
            final ArrayList<String> path_ = new ArrayList<>(1);
            path_.add(target);

            updateTrackPaths(path, target);

            return path_;
        } else return null;
    }

    public final void updateTrackPaths(String old_path, String target) {
        final File targetPath = new File(target);
        // A path that is neither a file nor a directory skips the library update and only reaches
        // the scanner notice.
        if(targetPath.isFile()) {
            for(MediaItem item : App.instance.library.tracks) {
                // Only the first track whose path matches exactly is updated, because of the
                // break.
                if(item.path.equals(old_path)) {
                    item.path = target; // Reassign the path.

                    try {
                        // The info is refreshed from the registry using the renamed file's
                        // modification time.
                        item.setInfo(ItemRegistry.getInstance().find(new File(target).lastModified(), target), null);

                        final Class<?> handler = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
                        final Object driver = handler.newInstance();
                        final Method invoke = handler.getDeclaredMethod("changePath", new Class<?>[] { Context.class, String.class, BackupTrack.class });
                        invoke.invoke(driver, activity, old_path, item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } else if(targetPath.isDirectory()) {
            // Update the entries below a renamed folder.
            File[] contents = targetPath.listFiles();
            if(contents != null) {
                String listed;
                for (File content : contents) {
                    // Each child's former path is rebuilt by swapping the new folder path back to
                    // the old one: with target "/m/new" and old "/m/old", "/m/new/a.mp3" gives
                    // "/m/old/a.mp3". The recursion walks every subfolder the same way.
                    listed = content.getPath().replace(target, old_path);
                    updateTrackPaths(listed, content.getPath());
                }
            }
        }
        // Notify the scanner about the changes of current and previous path.
        MediaScannerConnection.scanFile(activity, new String[] { old_path, target }, new String[] { "audio/*", "audio/*" }, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
        activity.setResult(Activity.RESULT_OK);
    }
}
