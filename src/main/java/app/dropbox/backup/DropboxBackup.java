package app.dropbox.backup;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import c.c.a.e0.h.e0;
import c.c.a.e0.h.i0;
import c.c.a.e0.h.n0;
import c.c.a.e0.h.p0;
import c.c.a.e0.h.v0;
import c.c.a.e0.h.y;
import c.c.a.s;

import com.dropbox.core.android.AuthActivity;
import com.zz.invenio.carmen.R;

import app.music.db.MusicDatabase;
import app.player.cloud.AuthPrefs;
import app.player.ui.tracks.BackupTrack;
import app.player.ui.tracks.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import app.player.App;

public class DropboxBackup extends CloudBackupBase {

    public c.c.a.e0.a_2 client;
    public List<c.c.a.e0.h.r> cachedEntries = new ArrayList<>();
    public boolean showCredentialsError = false;

    public DropboxBackup(BackupConfig config) {
        super(1, config);
    }

    @Override
    public int getNameStringId() {
        return R.string.xrbdpoo;
    }

    @Override
    public int getIconDrawableId() {
        return R.drawable.xc_pioobrd;
    }

    @Override
    public String getAppPackage() {
        return "com.dropbox.android";
    }

    @Override
    public String getCloudHttpAddress() {
        return "https://www.dropbox.com";
    }

    public final void connectWithToken(String token) {
        String clientIdentifier = "dropbox/" + App.instance.getPackageName();
        String nonNullString = clientIdentifier;
        Objects.requireNonNull(nonNullString, "clientIdentifier");
        c.c.a.l requestConfig = new c.c.a.l(nonNullString, null, c.c.a.z.c_2.e, 0, null);
        client  = new c.c.a.e0.a_2(requestConfig, token);
        String clientInfo = "client " + client;
        try {
            // On success, email and the last-backup info are loaded before the listener is told
            // the sign-in state. If the call yields null, a stored token and a live activity are
            // needed to retry interactively; otherwise the token is cleared.
            if (client.c_4.a() != null) {
                email = client.c_4.a().c_4;
                getLastBackedUpInfo();
                listener.setSignInState(1);
            } else {
                AuthPrefs authPrefs = AuthPrefs.instance;
                String token1 = authPrefs.getToken();
                if (token1 == null || token1.isEmpty() || listener.activity == null) {
                    authPrefs.setToken("");
                    listener.showError(App.instance.getLocalizedString(R.string.o_gi_a_nunrmlreodserlcrcoesdt));
                } else {
                    new Handler(Looper.getMainLooper()).post(new SignInTask(this));
                }
            }
        }
        catch (Exception e) {
            // Any failure clears the stored token, so a later silentSignIn does not reuse it.
            // c.c.a.q gets the localized credentials message, and everything else gets the raw
            // exception message.
            e.printStackTrace();
            AuthPrefs.instance.setToken("");
            if (e instanceof c.c.a.q) {
                listener.showError(App.instance.getLocalizedString(R.string.o_gi_a_nunrmlreodserlcrcoesdt));
            } else {
                listener.showError(e.getMessage());
            }
        }
    }

    @Override
    public void deleteTrackFromCloud(String filePath) {
        try {
            File file = new File(filePath);
            String s = getParentFromFile(filePath) + File.separator + file.getName();
            List<c.c.a.e0.h.r> list = cachedEntries;
            if (list != null && !list.isEmpty()) {
                for (c.c.a.e0.h.r entry : cachedEntries) {
                    // The local path is lowercased, but the test is a case-sensitive suffix match
                    // on entry.b, so it only hits when entry.b is lowercase too. A suffix match
                    // can also hit a longer path that ends the same way. Only the first match is
                    // deleted, then the method returns.
                    if (entry.b.endsWith(s.toLowerCase())) {
                        client.b.b(entry.b);
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both on success and when there is no client. A BackupResult is returned only
     * for an exception. The stream is closed only after a completed upload.
     */
    public final BackupResult uploadFile(File file, BackupTrack backupTrack, String name, boolean shouldUpdateProgressForSize, String appendToPath) {
        String name2 = name;
        FileInputStream inputStream = null;
        try {
            if (client == null) {
                return null;
            }
            // Only one leading separator is stripped; it is then re-added below. For example,
            // "/Music/a.mp3" and "Music/a.mp3" both upload to "/Music/a.mp3".
            if (name2.startsWith(File.separator)) {
                name2 = name2.substring(1);
            }
            // Runs before the upload so that an earlier remote copy under appendToPath is removed
            // first. It depends on cachedEntries having been filled by prepareForBackup; with an
            // empty cache nothing is deleted. Only the first matching entry is deleted.
            if (appendToPath != null && !cachedEntries.isEmpty()) {
                for (c.c.a.e0.h.r entry : cachedEntries) {
                    if (entry.b.endsWith(appendToPath.toLowerCase())) {
                        client.b.b(entry.b);
                        break;
                    }
                }
            }
            long length = file.length();
            FileInputStream fileInputStream = new FileInputStream(file);
            inputStream = fileInputStream;
            c.c.a.e0.h.b_2 files = client.b;
            String remotePath = File.separator + name2;
            c.c.a.e0.h.a_2.a_3 commitInfo = new c.c.a.e0.h.a_2.a_3(remotePath);
            n0 uploadBuilder = new n0(files, commitInfo);
            uploadBuilder.b.b = v0.d;
            uploadBuilder.a(inputStream, new c.c.a.d0.b_2.c_2(){
                @Override
                public void a(long uploaded) {
                    // Percent is uploaded / length * 100, e.g. 512 of 2048 gives 25. With length 0
                    // the float division does not throw.
                    if (shouldUpdateProgressForSize) listener.updateProgress((int) (((float) uploaded / (float) length) * 100));
                }
            });
            if (inputStream == null) {
                return null;
            }
            try {
                inputStream.close();
                return null;
            } catch (Exception ignored) {
                return null;
            }
        }
        catch (Exception e) {
            BackupResult error = getErrorFromException(e);
            e.printStackTrace();
            return error;
        }
    }

    @Override
    public void finishBackup() {
        try {
            List<c.c.a.e0.h.r> cloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    e0 listResult;

                    if (cursor == null) {
                        y builder = client.b.c("");
                        builder.c(Boolean.TRUE);
                        builder.b(Boolean.FALSE);
                        listResult = builder.a();
                    } else {
                        listResult = client.b.d(cursor);
                    }

                    for (i0 entry : listResult.a) {
                        if (entry instanceof c.c.a.e0.h.r) {
                            cloudEntries.add((c.c.a.e0.h.r) entry);
                        }
                    }

                    if (!listResult.c_4) break;

                    cursor = listResult.b;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Listing errors above are only logged. Deletion therefore works on whatever pages
            // were gathered before the failure. When nothing was listed, nothing is deleted.
            if (!cloudEntries.isEmpty()) {
                List<c.c.a.e0.h.c_2> arrayList = new ArrayList<>();
                Iterator it = cloudEntries.iterator();

                while (it.hasNext()) {
                    c.c.a.e0.h.r cloudEntry = (c.c.a.e0.h.r) it.next();
                    if (cloudEntry.c_4.endsWith("appInfo") || cloudEntry.c_4.contains("invenioPreferences")) {
                        continue;
                    }
                    // entries matching neither a local track nor a configured folder are deleted
                    boolean stale = true;
                    Iterator<BackupTrack> trackIterator = listener.tracks.iterator();
                    while (trackIterator.hasNext()) {
                        MediaItem track = trackIterator.next();
                        File trackFile = new File(track.path);
                        String trackPath = getParentFromFile(track.path) + File.separator + trackFile.getName();
                        if (cloudEntry.b.endsWith(trackPath.toLowerCase())) {
                            stale = false;
                            break;
                        }
                    }
                    if (stale) {
                        Iterator it2 = listener.configFolders.iterator();
                        while (it2.hasNext()) {
                            // An entry also survives when its b ends with the configured folder's
                            // parent, a separator and the entry's a. This keeps files that belong
                            // to a configured folder even if they are not in listener.tracks.
                            if (cloudEntry.b.endsWith((getParentFromFile(((BackupConfig.ConfigFolder) it2.next()).folder.getPath()) + File.separator + cloudEntry.a).toLowerCase())) {
                                stale = false;
                                break;
                            }
                        }
                    }
                    if (stale) {
                        arrayList.add(new c.c.a.e0.h.c_2(cloudEntry.b, null));
                    }
                }
                if (!arrayList.isEmpty()) {
                    try {
                        // All stale entries go out in one call. If it fails, the failure is only
                        // logged and nothing is retried.
                        client.b.a(arrayList);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Runs whether or not listing or deletion failed.
        super.finishBackup();
    }

    @Override
    public ArrayList<String> getBackedUpList() {
        try {
            List<c.c.a.e0.h.r> myCloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    e0 listResult;

                    if (cursor == null) {
                        y builder = client.b.c("");
                        builder.c(Boolean.TRUE);
                        builder.b(Boolean.FALSE);
                        listResult = builder.a();
                    } else {
                        listResult = client.b.d(cursor);
                    }

                    for (i0 entry : listResult.a) {
                        if (entry instanceof c.c.a.e0.h.r) {
                            myCloudEntries.add((c.c.a.e0.h.r) entry);
                        }
                    }

                    if (!listResult.c_4) break;

                    cursor = listResult.b;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays null, not an empty list, when nothing was listed. It is also null on any outer
            // failure.
            ArrayList<String> resultList = null;

            if (!myCloudEntries.isEmpty()) {
                ArrayList<String> resultList2 = new ArrayList<>();
                Iterator it = myCloudEntries.iterator();

                while (it.hasNext()) {
                    c.c.a.e0.h.r cloudEntry = (c.c.a.e0.h.r) it.next();
                    if (!cloudEntry.c_4.endsWith("invenioPreferences")) {
                        // Removes every occurrence of a from c_4, not only a trailing one.
                        String pathToRemove = cloudEntry.c_4.replace(cloudEntry.a, "");
                        String tempFilePath = getPathForTempFile(pathToRemove);
                        if (tempFilePath == null) {
                            tempFilePath = getDefaultPathForTempFile();
                        }

                        // String.replace removes every occurrence of the public Music directory
                        // path, not just a leading one. For example, "<Music>/Rock/" becomes
                        // "/Rock/".
                        tempFilePath = tempFilePath.replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), "");
                        resultList2.add(tempFilePath + cloudEntry.a);
                    }
                }

                resultList = resultList2;
            }

            return resultList;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a failure to a BackupResult. Connection-type failures give "BIC". c.c.a.q gives
     * "INVCRED" and clears the stored token. A p0 is classified by the "reason" field of its JSON.
     */
    public final BackupResult getErrorFromException(Exception e) {
        e.printStackTrace();
        BackupResult errorObject;
        if ((e instanceof SSLException) || (e instanceof SocketTimeoutException) || (e instanceof UnknownHostException) || (e instanceof ConnectException) || (e instanceof s)) {
            errorObject = new BackupResult("BIC", R.string.nooonecn_cnti, true, false);
        } else if (e instanceof c.c.a.q) {
            errorObject = new BackupResult("INVCRED", R.string.o_gi_a_nunrmlreodserlcrcoesdt, false, false);
            AuthPrefs.instance.setToken("");
        } else {
            try {
                if (e instanceof p0) {
                    String errorResponse = ((p0) e).b.toString();
                    // A missing "reason" or an unparsable body throws into the catch below, which
                    // falls back to the exception message.
                    String reason = new JSONObject(errorResponse).getString("reason");
                    // Only "insufficient_space" gets its own message, with the last flag false.
                    // Every other reason gets the generic message with that flag true.
                    if (reason == null || !reason.equals("insufficient_space")) {
                        errorObject = new BackupResult(reason, R.string.neuikuarftcar_bihnodc_pcs_lo_r, false, true);
                    } else {
                        errorObject = new BackupResult(reason, R.string.orreogce_upnt_rech_sl_daunoo, false, false);
                    }
                } else {
                    errorObject = new BackupResult(e.getMessage(), R.string.neuikuarftcar_bihnodc_pcs_lo_r, false, true);
                }
            } catch (Exception e2) {
                e.printStackTrace();
                errorObject = new BackupResult(e.getMessage(), R.string.neuikuarftcar_bihnodc_pcs_lo_r, false, true);

            }
        }

        return errorObject;
    }

    @Override
    public long getFreeSpace() {
        try {
            c.c.a.e0.k.h spaceUsage = client.c_4.b();
            c.c.a.e0.k.g allocation = spaceUsage.b;
            // Any allocation other than INDIVIDUAL is turned into an exception, so the caller gets
            // -1.
            if (allocation.a != c.c.a.e0.k.g.b_2.INDIVIDUAL) {
                String name = allocation.a.name();
                throw new IllegalStateException("Invalid tag: required Tag.INDIVIDUAL, but was Tag." + name);
            }
            // The result is allocation.b.a minus spaceUsage.a, e.g. 2000 - 500 = 1500. The method
            // returns -1 on any failure.
            return allocation.b.a - spaceUsage.a;
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }
    }

    @Override
    public void getLastBackedUpInfo() {
        // Reset first, so any failure below leaves the count at 0 rather than a stale value.
        totalFilesCount = 0;
        try {
            List<c.c.a.e0.h.r> myCloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    e0 listResult;

                    if (cursor == null) {
                        y builder = client.b.c("");
                        builder.c(Boolean.TRUE);
                        builder.b(Boolean.FALSE);
                        listResult = builder.a();
                    } else {
                        listResult = client.b.d(cursor);
                    }

                    for (i0 entry : listResult.a) {
                        if (entry instanceof c.c.a.e0.h.r) {
                            myCloudEntries.add((c.c.a.e0.h.r) entry);
                        }
                    }

                    if (!listResult.c_4) break;

                    cursor = listResult.b;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!myCloudEntries.isEmpty()) {
                Iterator it = myCloudEntries.iterator();
                while (true) {
                    if (it.hasNext()) {
                        c.c.a.e0.h.r cloudEntry = (c.c.a.e0.h.r) it.next();
                        if (cloudEntry.c_4.endsWith("invenioPreferences")) {
                            continue;
                        }

                        if (cloudEntry.c_4.endsWith("appInfo")) {
                            c.c.a.e0.h.b_2 files = client.b;
                            String entryPath = cloudEntry.b;
                            Objects.requireNonNull(files, "_client");
                            c.c.a.e0.h.n downloadArg = new c.c.a.e0.h.n(entryPath, null);
                            List<c.c.a.z.a_2.a_3> headers = Collections.emptyList();
                            c.c.a.i downloader;
                            try {
                                c.c.a.e0.c_2 rawClient = files.a;
                                downloader = rawClient.b(rawClient.b.b_4, "2/files/download", downloadArg, false, headers,
                                        c.c.a.e0.h.n.a_2.b, c.c.a.e0.h.r.a_2.b, c.c.a.e0.h.o.a_2.b);
                            } catch (c.c.a.p wrapped) {
                                throw new c.c.a.e0.h.p("2/files/download", wrapped.b, wrapped.c_4, (c.c.a.e0.h.o) wrapped.a);
                            }
                            InputStream chunkedInputStream = downloader.b();
                            // Only the first line is read, as written by saveAppInfoFile. An empty
                            // file yields null, and Long.parseLong then throws and is caught,
                            // leaving lastBackupDate unchanged.
                            String date = new BufferedReader(new InputStreamReader(chunkedInputStream)).readLine();
                            try {
                                lastBackupDate = Long.parseLong(date);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else if (!cloudEntry.b.contains("appfolder")) {
                            // Counts every entry except invenioPreferences, appInfo and any whose
                            // b contains "appfolder".
                            totalFilesCount++;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    @Override
    public void handleSignInResult() {
        String accessToken = null;
        if (AuthActivity.l != null) {
            Intent intent = AuthActivity.l;
            String accessToken2 = intent.getStringExtra("ACCESS_TOKEN");
            String accessSecret = intent.getStringExtra("ACCESS_SECRET");
            String uid = intent.getStringExtra("UID");
            // All three extras must be present and non-empty; otherwise the stored token is
            // cleared below.
            if (accessToken2 != null && !accessToken2.equals("")) {
                if (accessSecret != null && !accessSecret.equals("") && uid != null && !uid.equals("")) {
                    accessToken = accessSecret;
                }
            }
        }

        if (accessToken != null) {
            AuthPrefs.instance.setToken(accessToken);
            connectWithToken(accessToken);
        } else {
            AuthPrefs.instance.setToken("");
            if (showCredentialsError) {
                listener.showError(App.instance.getLocalizedString(R.string.o_gi_a_nunrmlreodserlcrcoesdt));
            } else {
                // An empty message is shown when showCredentialsError is false.
                listener.showError("");
            }
        }
    }

    @Override
    public boolean hasAlreadyBackedUpFiles() {
        try {
            // Unlike the other listings, this one does not call builder.c(TRUE) and reads only the
            // first result, without following a cursor. Any failure reports false.
            y builder = client.b.c("");
            builder.b(Boolean.FALSE);
            Iterator<i0> entryIterator = builder.a().a.iterator();
            while (true) {
                if (entryIterator.hasNext()) {
                    i0 entry = entryIterator.next();
                    // An exact match on "invenioPreferences" is needed here, whereas the other
                    // methods use endsWith.
                    if ((entry instanceof c.c.a.e0.h.r) && !entry.a().equals("invenioPreferences")) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isSignInBefore() {
        // True whenever a non-empty token is stored, even if no client has been built yet.
        String token = AuthPrefs.instance.getToken();
        if (token == null || token.isEmpty()) return false;
        return true;
    }

    @Override
    public boolean isSignInFully() {
        // Unlike isSignInBefore, this needs a built client, which only connectWithToken sets and
        // logOut clears.
        return client != null;
    }

    @Override
    public void logOut() {
        try {
            // The client is dropped and the counters reset only if this call returns normally.
            // After a c.c.a.j the state is kept and an error is shown.
            client.a.a();
            client = null;
            totalFilesCount = 0;
            lastBackupDate = -1L;
            listener.onLoggedOut();
        } catch (c.c.a.j e) {
            e.printStackTrace();
            listener.showLogOutError(e.getMessage());
        }
    }

    @Override
    public BackupResult prepareForBackup() {
        // Cleared first so that entries from an earlier run cannot trigger deletions in uploadFile
        // or deleteTrackFromCloud.
        cachedEntries.clear();
        String cursor = null;
        try {
            while (true) {
                e0 listResult;

                if (cursor == null) {
                    y builder = client.b.c("");
                    builder.c(Boolean.TRUE);
                    builder.b(Boolean.FALSE);
                    listResult = builder.a();
                } else {
                    listResult = client.b.d(cursor);
                }

                for (i0 entry : listResult.a) {
                    if (entry instanceof c.c.a.e0.h.r) {
                        cachedEntries.add((c.c.a.e0.h.r) entry);
                    }
                }

                if (!listResult.c_4) break;

                cursor = listResult.b;
            }
        } catch (Exception e) {
            // A listing failure is only logged. The method still returns null with whatever was
            // cached before the failure.
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
                return getErrorFromException(e2);
            }
        }

        return null;
    }

    @Override
    public BackupResult restoreData() {
        try {
            ArrayList<c.c.a.e0.h.r> myCloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    e0 listResult;

                    if (cursor == null) {
                        y builder = client.b.c("");
                        builder.c(Boolean.TRUE);
                        builder.b(Boolean.FALSE);
                        listResult = builder.a();
                    } else {
                        listResult = client.b.d(cursor);
                    }

                    for (i0 entry : listResult.a) {
                        if (entry instanceof c.c.a.e0.h.r) {
                            myCloudEntries.add((c.c.a.e0.h.r) entry);
                        }
                    }

                    if (!listResult.c_4) break;

                    cursor = listResult.b;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!myCloudEntries.isEmpty()) {
                ArrayList<String> restoredFiles = new ArrayList<>();
                Iterator it = myCloudEntries.iterator();
                while (it.hasNext()) {
                    restoredFiles.add(((c.c.a.e0.h.r) it.next()).e);
                }

                // Counts every listed entry, including appInfo and invenioPreferences, and is the
                // denominator for all restore progress.
                int totalFilesToRestore = myCloudEntries.size();
                List<String> cachedRestoredFiles = getCachedRestoreData(restoredFiles);
                MusicDatabase instance = MusicDatabase.getInstance(App.instance);
                Iterator it2 = myCloudEntries.iterator();
                int totalRestored = 0;
                while (true) {
                    if (it2.hasNext()) {
                        c.c.a.e0.h.r entry = (c.c.a.e0.h.r) it2.next();
                        if (!entry.c_4.endsWith("appInfo")) {
                            if (entry.c_4.endsWith("invenioPreferences")) {
                                c.c.a.e0.h.b_2 files = this.client.b;
                                String entryPath = entry.b;
                                Objects.requireNonNull(files, "_client");
                                c.c.a.e0.h.n downloadArg = new c.c.a.e0.h.n(entryPath, null);
                                List<c.c.a.z.a_2.a_3> headers = Collections.emptyList();
                                c.c.a.i downloader;
                                try {
                                    c.c.a.e0.c_2 rawClient = files.a;
                                    downloader = rawClient.b(rawClient.b.b_4, "2/files/download", downloadArg, false, headers,
                                            c.c.a.e0.h.n.a_2.b, c.c.a.e0.h.r.a_2.b, c.c.a.e0.h.o.a_2.b);
                                } catch (c.c.a.p wrapped) {
                                    throw new c.c.a.e0.h.p("2/files/download", wrapped.b, wrapped.c_4, (c.c.a.e0.h.o) wrapped.a);
                                }
                                // The preferences entry is parsed straight from the download
                                // stream and counts as one restored item.
                                parsePreferences(downloader.b());
                                instance.removeCacheEntry(entry.e);
                                totalRestored++;
                            } else {
                                String pathToRemove = entry.c_4.replace(entry.a, "");
                                String tempFilePath = getPathForTempFile(pathToRemove);
                                if (tempFilePath == null) {
                                    tempFilePath = getDefaultPathForTempFile();
                                }
                                String fileName = entry.a;
                                // The file is downloaded only when its e is in the cached-restore
                                // list or no file with that name exists in the target folder.
                                // Otherwise it counts as already restored.
                                if (cachedRestoredFiles.contains(entry.e) || !new File(tempFilePath, fileName).exists()) {
                                    // The download lands in a file named by the current time in
                                    // millis. finishRestoreFileFromCloud receives both that file
                                    // and the intended fileName.
                                    File restoredFile = new File(tempFilePath, String.valueOf(System.currentTimeMillis()));
                                    restoredFile.createNewFile();
                                    FileOutputStream fos = new FileOutputStream(restoredFile);
                                    totalRestored++;
                                    c.c.a.e0.h.b_2 files = this.client.b;
                                    String entryPath = entry.b;
                                    Objects.requireNonNull(files, "_client");
                                    c.c.a.e0.h.n downloadArg = new c.c.a.e0.h.n(entryPath, null);
                                    List<c.c.a.z.a_2.a_3> headers = Collections.emptyList();
                                    c.c.a.i downloader;
                                    try {
                                        c.c.a.e0.c_2 rawClient = files.a;
                                        downloader = rawClient.b(rawClient.b.b_4, "2/files/download", downloadArg, false, headers,
                                                c.c.a.e0.h.n.a_2.b, c.c.a.e0.h.r.a_2.b, c.c.a.e0.h.o.a_2.b);
                                    } catch (c.c.a.p wrapped) {
                                        throw new c.c.a.e0.h.p("2/files/download", wrapped.b, wrapped.c_4, (c.c.a.e0.h.o) wrapped.a);
                                    }
                                    // The anonymous callback can only capture an effectively final
                                    // local, so the counter is copied first. Progress is
                                    // finalRestored / totalFilesToRestore * 100, for example 3 of
                                    // 12 gives 25, shown as "3/12".
                                    int finalRestored = totalRestored;
                                    downloader.a(fos, new c.c.a.d0.b_2.c_2() {
                                        @Override
                                        public void a(long progress) {
                                            DropboxBackup.this.listener.updateRestoreProgress(0, (int) (((float) finalRestored / (float) totalFilesToRestore) * 100), finalRestored + File.separator + totalFilesToRestore);
                                        }
                                    });
                                    finishRestoreFileFromCloud(restoredFile, instance, tempFilePath, fileName, cachedRestoredFiles, entry.e, totalRestored, totalFilesToRestore);
                                } else {
                                    // Already-present files still advance the counter, so the
                                    // overall percentage keeps moving, e.g. 6 of 12 gives 50.
                                    totalRestored++;
                                    this.listener.updateRestoreProgress(100, (int) (((float) totalRestored / (float) totalFilesToRestore) * 100), totalRestored + File.separator + totalFilesToRestore);
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            return getErrorFromException(e2);
        }
        return null;
    }

    @Override
    public void saveAppInfoFile(int totalFiles) {
        try {
            totalFilesCount = totalFiles;
            File appInfoFile = new File(App.instance.getCacheDir().getPath(), "appInfo");
            if (!appInfoFile.exists()) {
                appInfoFile.createNewFile();
            }
            FileWriter writer = new FileWriter(appInfoFile);
            // The date is set locally before the upload, and the upload's result is not checked.
            lastBackupDate = System.currentTimeMillis();
            writer.write(String.valueOf(lastBackupDate));
            writer.flush();
            writer.close();
            // Uploaded under "/appInfo"; getLastBackedUpInfo and the other listings recognise it
            // by that name.
            uploadFile(appInfoFile, null, "appInfo", false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BackupResult saveImageToCloud(File imagefile) {
        return uploadFile(imagefile, null, getParentFromFile(imagefile.getPath()) + File.separator + imagefile.getName(), true, null);
    }

    @Override
    public BackupResult savePrefsToCloud() {
        return uploadFile(createPrefsBackupFile(), null, "invenioPreferences", false, null);
    }

    @Override
    public BackupResult saveTrackToCloud(BackupTrack track) {
        String path = track.path;
        // The name is taken after the last "/". previousPath lets uploadFile delete the older
        // remote copy first.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        return uploadFile(new File(track.path), track, getParentFromFile(track.path) + File.separator + fileName, true, track.previousPath);
    }

    @Override
    public void signIn() {
        new Handler(Looper.getMainLooper()).post(new SignInTask(this));
    }

    @Override
    public void silentSignIn() {
        connectWithToken(AuthPrefs.instance.getToken());
    }

}
