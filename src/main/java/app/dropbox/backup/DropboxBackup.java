/*
 * Backs up local tracks, images, preferences and a backup-time file to a Dropbox account through
 * the Dropbox v2 SDK, lists and counts what is stored there, and restores it into local folders.
 * connectWithToken, reached from silentSignIn or handleSignInResult, builds the shared client that
 * every other cloud call uses. A backup pass calls prepareForBackup to fill cachedEntries with a
 * recursive listing, then uploadFile for each item; uploadFile uses that cache to delete an older
 * remote copy. finishBackup then deletes cloud files that match no local track or configured
 * folder. The "appInfo" file stores the last backup time in milliseconds and "invenioPreferences"
 * stores preferences, and both are handled apart from ordinary tracks; failures become
 * BackupResult values through getErrorFromException.
 */
package app.dropbox.backup;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteArg;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.zz.invenio.carmen.R;

import app.music.db.MusicDatabase;
import app.dropbox.AuthPrefs;
import app.player.ui.track.BackupTrack;
import app.player.ui.model.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.IOException;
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

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The cloud key for a local file is everywhere built as getParentFromFile(path) + separator + file
 * name, and remote files are matched by lowercased suffix against that key. The 1 passed to super
 * is the same value later passed to listener.onSignedIn.
 */
public class DropboxBackup extends CloudBackupBase {

    /**
     * Null until connectWithToken builds it, and set back to null when connecting fails and on
     * logOut. isSignInFully reports exactly whether it is non-null.
     */
    public DbxClientV2 client;
    /**
     * Snapshot of every remote file from the last prepareForBackup. deleteTrackFromCloud and
     * uploadFile search it for paths to delete, and nothing here removes an entry after such a
     * delete or adds one after an upload.
     */
    public List<FileMetadata> cachedEntries = new ArrayList<>();
    /**
     * Read only in handleSignInResult, where it picks the localized credentials message over an
     * empty message when no token arrived; this class never sets it.
     */
    public boolean showCredentialsError = false;
    /** How the client reaches Dropbox; the SDK's own by default. */
    public static HttpRequestor httpRequestor = StandardHttpRequestor.INSTANCE;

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

    /**
     * Builds a request config from the package-based identifier and the shared httpRequestor, then
     * a client for the token. getCurrentAccount is a blocking network call. With an account, it
     * stores the email, refreshes lastBackupDate and totalFilesCount through getLastBackedUpInfo,
     * and only then calls onSignedIn, so the listener sees current counts. With a null account,
     * the client stays set and either the stored token is cleared with an error, or interactive
     * sign-in is started again.
     */
    public final void connectWithToken(String token) {
        String clientIdentifier = "dropbox/" + App.instance.getPackageName();
        Objects.requireNonNull(clientIdentifier, "clientIdentifier");
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(clientIdentifier).withHttpRequestor(httpRequestor).build();
        // Built before the try, so anything thrown while constructing the client is not caught
        // here.
        client  = new DbxClientV2(requestConfig, token);
        try {
            FullAccount account = client.users().getCurrentAccount();
            if (account != null) {
                email = account.getEmail();
                getLastBackedUpInfo();
                listener.onSignedIn(1);
            } else {
                AuthPrefs authPrefs = AuthPrefs.instance;
                String storedToken = authPrefs.getToken();
                // The interactive retry needs both a stored token and an activity; when either is
                // missing the token is wiped and the credentials message is shown.
                if (storedToken == null || storedToken.isEmpty() || listener.activity == null) {
                    authPrefs.setToken("");
                    listener.showError(App.instance.getLocalizedString(R.string.o_gi_a_nunrmlreodserlcrcoesdt));
                } else {
                    // Posting to the main looper runs SignInTask on the UI thread whichever thread
                    // called this method.
                    new Handler(Looper.getMainLooper()).post(new SignInTask(this));
                }
            }
        }
        catch (Exception e) {
            // Any failure clears the stored token and the client, so a later silentSignIn does not
            // reuse it.
            // InvalidAccessTokenException gets the localized credentials message, and everything else gets the raw
            // exception message.
            e.printStackTrace();
            AuthPrefs.instance.setToken("");
            client = null;
            if (e instanceof InvalidAccessTokenException) {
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
            List<FileMetadata> list = cachedEntries;
            if (list != null && !list.isEmpty()) {
                for (FileMetadata entry : cachedEntries) {
                    // The local path is lowercased and matched against the entry's lowercased
                    // path as a suffix. A suffix match
                    // can also hit a longer path that ends the same way. Only the first match is
                    // deleted, then the method returns.
                    if (entry.getPathLower().endsWith(s.toLowerCase())) {
                        client.files().deleteV2(entry.getPathLower());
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
     * for an exception. The stream is closed after the upload or a failure.
     */
    public final BackupResult uploadFile(File file, BackupTrack backupTrack, String name, boolean shouldUpdateProgressForSize, String previousPath) {
        // The Dropbox path is built from this copy, so a leading separator can be stripped without
        // changing the argument.
        String name2 = name;
        FileInputStream inputStream = null;
        try {
            if (client == null) {
                return null;
            }
            // Ensures exactly one leading separator on the remote path: "/Rock/a.mp3" and
            // "Rock/a.mp3" both become "/Rock/a.mp3", and "appInfo" becomes "/appInfo".
            if (name2.startsWith(File.separator)) {
                name2 = name2.substring(1);
            }
            // Runs before the upload so that an earlier remote copy under previousPath is removed
            // first. It depends on cachedEntries having been filled by prepareForBackup; with an
            // empty cache nothing is deleted. Only the first matching entry is deleted.
            if (previousPath != null && !cachedEntries.isEmpty()) {
                for (FileMetadata entry : cachedEntries) {
                    if (entry.getPathLower().endsWith(previousPath.toLowerCase())) {
                        client.files().deleteV2(entry.getPathLower());
                        break;
                    }
                }
            }
            long length = file.length();
            FileInputStream fileInputStream = new FileInputStream(file);
            inputStream = fileInputStream;
            String remotePath = File.separator + name2;
            UploadBuilder uploadBuilder = client.files().uploadBuilder(remotePath);
            // OVERWRITE replaces a remote file already at this path instead of creating a second
            // copy.
            uploadBuilder.withMode(WriteMode.OVERWRITE);
            uploadBuilder.uploadAndFinish(inputStream, new IOUtil.ProgressListener(){
                @Override
                public void onProgress(long uploaded) {
                    // Reports whole percent of the local length; 512 of 2048 bytes gives 25. Image
                    // and track uploads pass true here, while appInfo and preferences uploads pass
                    // false, so they show no progress.
                    if (shouldUpdateProgressForSize) listener.onUploadProgress((int) (((float) uploaded / (float) length) * 100));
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
            // The stream may still be open when uploadAndFinish or the delete throws, so it is
            // closed here before the error is mapped.
            IOUtil.closeQuietly(inputStream);
            BackupResult error = getErrorFromException(e);
            e.printStackTrace();
            return error;
        }
    }

    @Override
    public void finishBackup() {
        try {
            List<FileMetadata> cloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    ListFolderResult listResult;

                    if (cursor == null) {
                        ListFolderBuilder builder = client.files().listFolderBuilder("");
                        builder.withRecursive(Boolean.TRUE);
                        builder.withIncludeDeleted(Boolean.FALSE);
                        listResult = builder.start();
                    } else {
                        listResult = client.files().listFolderContinue(cursor);
                    }

                    for (Metadata entry : listResult.getEntries()) {
                        if (entry instanceof FileMetadata) {
                            cloudEntries.add((FileMetadata) entry);
                        }
                    }

                    // getHasMore false marks the last page; otherwise the cursor from this page
                    // fetches the next one.
                    if (!listResult.getHasMore()) break;

                    cursor = listResult.getCursor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!cloudEntries.isEmpty()) {
                List<DeleteArg> arrayList = new ArrayList<>();
                Iterator it = cloudEntries.iterator();

                while (it.hasNext()) {
                    FileMetadata cloudEntry = (FileMetadata) it.next();
                    // This check uses contains for the preferences name where other methods use
                    // endsWith, so any path containing it is kept.
                    if (cloudEntry.getPathDisplay().endsWith("appInfo") || cloudEntry.getPathDisplay().contains("invenioPreferences")) {
                        continue;
                    }
                    // entries matching neither a local track nor a configured folder are deleted
                    boolean stale = true;
                    Iterator<BackupTrack> trackIterator = listener.tracks.iterator();
                    while (trackIterator.hasNext()) {
                        MediaItem track = trackIterator.next();
                        File trackFile = new File(track.path);
                        // Same key as saveTrackToCloud, so a file uploaded for a track still in
                        // listener.tracks always survives.
                        String trackPath = getParentFromFile(track.path) + File.separator + trackFile.getName();
                        if (cloudEntry.getPathLower().endsWith(trackPath.toLowerCase())) {
                            stale = false;
                            break;
                        }
                    }
                    if (stale) {
                        Iterator it2 = listener.configFolders.iterator();
                        while (it2.hasNext()) {
                            // An entry also survives when its path ends with the configured folder's
                            // name, a separator and the entry's name. This keeps files that belong
                            // to a configured folder even if they are not in listener.tracks.
                            if (cloudEntry.getPathLower().endsWith((((BackupConfig.ConfigFolder) it2.next()).folder.getName() + File.separator + cloudEntry.getName()).toLowerCase())) {
                                stale = false;
                                break;
                            }
                        }
                    }
                    if (stale) {
                        arrayList.add(new DeleteArg(cloudEntry.getPathLower()));
                    }
                }
                if (!arrayList.isEmpty()) {
                    try {
                        // A failed batch is only printed; the method still goes on to
                        // super.finishBackup.
                        client.files().deleteBatch(arrayList);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Runs after success and after every caught failure alike.
        super.finishBackup();
    }

    @Override
    public ArrayList<String> getBackedUpList() {
        try {
            List<FileMetadata> myCloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    ListFolderResult listResult;

                    if (cursor == null) {
                        ListFolderBuilder builder = client.files().listFolderBuilder("");
                        builder.withRecursive(Boolean.TRUE);
                        builder.withIncludeDeleted(Boolean.FALSE);
                        listResult = builder.start();
                    } else {
                        listResult = client.files().listFolderContinue(cursor);
                    }

                    for (Metadata entry : listResult.getEntries()) {
                        if (entry instanceof FileMetadata) {
                            myCloudEntries.add((FileMetadata) entry);
                        }
                    }

                    if (!listResult.getHasMore()) break;

                    cursor = listResult.getCursor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<String> resultList = null;

            if (!myCloudEntries.isEmpty()) {
                ArrayList<String> resultList2 = new ArrayList<>();
                Iterator it = myCloudEntries.iterator();

                while (it.hasNext()) {
                    FileMetadata cloudEntry = (FileMetadata) it.next();
                    if (!cloudEntry.getPathDisplay().endsWith("invenioPreferences") && !cloudEntry.getPathDisplay().endsWith("appInfo")) {
                        // Removes every occurrence of the name from the display path, not only a trailing one.
                        String pathToRemove = cloudEntry.getPathDisplay().replace(cloudEntry.getName(), "");
                        // Maps the remote folder part to a local folder. When no mapping exists,
                        // null makes it fall back to the default temp location.
                        String tempFilePath = getPathForTempFile(pathToRemove);
                        if (tempFilePath == null) {
                            tempFilePath = getDefaultPathForTempFile();
                        }

                        // Drops the public Music directory path wherever it occurs. For example,
                        // if tempFilePath is "<Music>/Rock/", the entry "a.mp3" becomes
                        // "/Rock/a.mp3".
                        tempFilePath = tempFilePath.replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), "");
                        resultList2.add(tempFilePath + cloudEntry.getName());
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
     * Maps a failure to a BackupResult. Connection-type failures give "BIC". InvalidAccessTokenException gives
     * "INVCRED" and clears the stored token. An UploadErrorException is classified by the "reason" field of its JSON.
     */
    public final BackupResult getErrorFromException(Exception e) {
        e.printStackTrace();
        BackupResult errorObject;
        // Any of these connection-level exceptions gives the same "BIC" result, whatever operation
        // failed.
        if ((e instanceof SSLException) || (e instanceof SocketTimeoutException) || (e instanceof UnknownHostException) || (e instanceof ConnectException) || (e instanceof NetworkIOException)) {
            errorObject = new BackupResult("BIC", R.string.nooonecn_cnti, true, false);
        } else if (e instanceof InvalidAccessTokenException) {
            errorObject = new BackupResult("INVCRED", R.string.o_gi_a_nunrmlreodserlcrcoesdt, false, false);
            // Clearing the token makes isSignInBefore false, so a later silentSignIn does not try
            // it again.
            AuthPrefs.instance.setToken("");
        } else {
            try {
                if (e instanceof UploadErrorException) {
                    // The SDK error value's toString is parsed as JSON for its "reason" field. A
                    // parse failure or a missing field throws into the catch below, which falls
                    // back to the exception message.
                    String errorResponse = ((UploadErrorException) e).errorValue.toString();
                    String reason = new JSONObject(errorResponse).getString("reason");
                    // Only "insufficient_space" gets its own message and a false last flag; every
                    // other reason uses the generic message with true.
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
            SpaceUsage spaceUsage = client.users().getSpaceUsage();
            SpaceAllocation allocation = spaceUsage.getAllocation();
            // Only an individual allocation has an allocated size to read; a team allocation
            // throws here and the method returns -1.
            if (allocation.tag() != SpaceAllocation.Tag.INDIVIDUAL) {
                String name = allocation.tag().name();
                throw new IllegalStateException("Invalid tag: required Tag.INDIVIDUAL, but was Tag." + name);
            }
            // The result is the allocation minus the used space, e.g. 2000 - 500 = 1500. The method
            // returns -1 on any failure.
            return allocation.getIndividualValue().getAllocated() - spaceUsage.getUsed();
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }
    }

    @Override
    public void getLastBackedUpInfo() {
        totalFilesCount = 0;
        try {
            List<FileMetadata> myCloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    ListFolderResult listResult;

                    if (cursor == null) {
                        ListFolderBuilder builder = client.files().listFolderBuilder("");
                        builder.withRecursive(Boolean.TRUE);
                        builder.withIncludeDeleted(Boolean.FALSE);
                        listResult = builder.start();
                    } else {
                        listResult = client.files().listFolderContinue(cursor);
                    }

                    for (Metadata entry : listResult.getEntries()) {
                        if (entry instanceof FileMetadata) {
                            myCloudEntries.add((FileMetadata) entry);
                        }
                    }

                    if (!listResult.getHasMore()) break;

                    cursor = listResult.getCursor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!myCloudEntries.isEmpty()) {
                Iterator it = myCloudEntries.iterator();
                while (true) {
                    if (it.hasNext()) {
                        FileMetadata cloudEntry = (FileMetadata) it.next();
                        // The preferences file is neither counted nor read.
                        if (cloudEntry.getPathDisplay().endsWith("invenioPreferences")) {
                            continue;
                        }

                        if (cloudEntry.getPathDisplay().endsWith("appInfo")) {
                            // The first line of appInfo is the millisecond time written by
                            // saveAppInfoFile. If it does not parse as a long, lastBackupDate
                            // keeps its previous value.
                            DbxDownloader<FileMetadata> downloader = client.files().download(cloudEntry.getPathLower());
                            InputStream chunkedInputStream = downloader.getInputStream();
                            String date = new BufferedReader(new InputStreamReader(chunkedInputStream)).readLine();
                            downloader.close();
                            try {
                                lastBackupDate = Long.parseLong(date);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else if (!cloudEntry.getPathLower().contains("appfolder")) {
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
        if (AuthActivity.result != null) {
            Intent intent = AuthActivity.result;
            String accessToken2 = intent.getStringExtra("ACCESS_TOKEN");
            String accessSecret = intent.getStringExtra("ACCESS_SECRET");
            String uid = intent.getStringExtra("UID");
            if (accessToken2 != null && !accessToken2.equals("")) {
                if (accessSecret != null && !accessSecret.equals("") && uid != null && !uid.equals("")) {
                    accessToken = accessSecret;
                }
            }
        }

        if (accessToken != null) {
            AuthPrefs.instance.setToken(accessToken);
            // Stored before connecting so that connectWithToken's null-account branch finds a
            // token. Its catch clears the token again on failure.
            connectWithToken(accessToken);
        } else {
            AuthPrefs.instance.setToken("");
            if (showCredentialsError) {
                listener.showError(App.instance.getLocalizedString(R.string.o_gi_a_nunrmlreodserlcrcoesdt));
            } else {
                listener.showError("");
            }
        }
    }

    @Override
    public boolean hasAlreadyBackedUpFiles() {
        try {
            ListFolderBuilder builder = client.files().listFolderBuilder("");
            builder.withIncludeDeleted(Boolean.FALSE);
            Iterator<Metadata> entryIterator = builder.start().getEntries().iterator();
            while (true) {
                if (entryIterator.hasNext()) {
                    Metadata entry = entryIterator.next();
                    if ((entry instanceof FileMetadata) && !entry.getName().equals("invenioPreferences")) {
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
        // Checks only the saved token; a client may still be missing, which isSignInFully tells
        // apart.
        String token = AuthPrefs.instance.getToken();
        if (token == null || token.isEmpty()) return false;
        return true;
    }

    @Override
    public boolean isSignInFully() {
        return client != null;
    }

    @Override
    public void logOut() {
        try {
            // The token is revoked when a client is there, then dropped with the client, and the
            // counters reset. After a DbxException the state is kept and an error is shown.
            if (client != null) client.auth().tokenRevoke();
            AuthPrefs.instance.setToken("");
            client = null;
            totalFilesCount = 0;
            lastBackupDate = -1L;
            listener.onLoggedOut();
        } catch (DbxException e) {
            e.printStackTrace();
            listener.onLogOutFailed(e.getMessage());
        }
    }

    @Override
    public BackupResult prepareForBackup() {
        cachedEntries.clear();
        String cursor = null;
        try {
            while (true) {
                ListFolderResult listResult;

                if (cursor == null) {
                    ListFolderBuilder builder = client.files().listFolderBuilder("");
                    builder.withRecursive(Boolean.TRUE);
                    builder.withIncludeDeleted(Boolean.FALSE);
                    listResult = builder.start();
                } else {
                    listResult = client.files().listFolderContinue(cursor);
                }

                for (Metadata entry : listResult.getEntries()) {
                    if (entry instanceof FileMetadata) {
                        cachedEntries.add((FileMetadata) entry);
                    }
                }

                if (!listResult.getHasMore()) break;

                cursor = listResult.getCursor();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
                return getErrorFromException(e2);
            }
        }

        // Null tells the caller that the backup can proceed.
        return null;
    }

    @Override
    public BackupResult restoreData() {
        // The file being written, closed on the failure path too.
        FileOutputStream fos = null;
        try {
            ArrayList<FileMetadata> myCloudEntries = new ArrayList<>();
            String cursor = null;
            try {
                while (true) {
                    ListFolderResult listResult;

                    if (cursor == null) {
                        ListFolderBuilder builder = client.files().listFolderBuilder("");
                        builder.withRecursive(Boolean.TRUE);
                        builder.withIncludeDeleted(Boolean.FALSE);
                        listResult = builder.start();
                    } else {
                        listResult = client.files().listFolderContinue(cursor);
                    }

                    for (Metadata entry : listResult.getEntries()) {
                        if (entry instanceof FileMetadata) {
                            myCloudEntries.add((FileMetadata) entry);
                        }
                    }

                    if (!listResult.getHasMore()) break;

                    cursor = listResult.getCursor();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A list that could not be read restores nothing, and says why.
                return getErrorFromException(e);
            }
            if (!myCloudEntries.isEmpty()) {
                ArrayList<String> restoredFiles = new ArrayList<>();
                Iterator it = myCloudEntries.iterator();
                while (it.hasNext()) {
                    // Ids of all listed files, appInfo and preferences included, handed to
                    // getCachedRestoreData.
                    restoredFiles.add(((FileMetadata) it.next()).getId());
                }

                // Counts every listed entry but appInfo, which is not restored, and is the
                // denominator for all restore progress.
                int appInfoCount = 0;
                for (FileMetadata entry : myCloudEntries) {
                    if (entry.getPathDisplay().endsWith("appInfo")) appInfoCount++;
                }
                int totalFilesToRestore = myCloudEntries.size() - appInfoCount;
                List<String> cachedRestoredFiles = getCachedRestoreData(restoredFiles);
                // Passed to finishRestoreFileFromCloud for each restored file; its cache entry for
                // the preferences file is removed once they are parsed.
                MusicDatabase instance = MusicDatabase.getInstance(App.instance);
                Iterator it2 = myCloudEntries.iterator();
                int totalRestored = 0;
                while (true) {
                    if (it2.hasNext()) {
                        FileMetadata entry = (FileMetadata) it2.next();
                        if (!entry.getPathDisplay().endsWith("appInfo")) {
                            if (entry.getPathDisplay().endsWith("invenioPreferences")) {
                                DbxDownloader<FileMetadata> downloader = client.files().download(entry.getPathLower());
                                parsePreferences(downloader.getInputStream());
                                downloader.close();
                                instance.removeCacheEntry(entry.getId());
                                // Preferences count toward totalRestored, since only appInfo is
                                // left out of totalFilesToRestore.
                                totalRestored++;
                            } else {
                                String pathToRemove = entry.getPathDisplay().replace(entry.getName(), "");
                                String tempFilePath = getPathForTempFile(pathToRemove);
                                if (tempFilePath == null) {
                                    tempFilePath = getDefaultPathForTempFile();
                                }
                                String fileName = entry.getName();
                                if (cachedRestoredFiles.contains(entry.getId()) || !new File(tempFilePath, fileName).exists()) {
                                    // The download goes to a file named by the current time in
                                    // milliseconds in the target folder. That file and the real
                                    // name are then passed to finishRestoreFileFromCloud.
                                    File restoredFile = new File(tempFilePath, String.valueOf(System.currentTimeMillis()));
                                    restoredFile.createNewFile();
                                    fos = new FileOutputStream(restoredFile);
                                    totalRestored++;
                                    DbxDownloader<FileMetadata> downloader = client.files().download(entry.getPathLower());
                                    // The inner listener needs an effectively final copy, so every
                                    // chunk of one file reports the same overall share. For
                                    // example, the 3rd of 8 files reports 37 and the label "3/8".
                                    int finalRestored = totalRestored;
                                    downloader.download(fos, new IOUtil.ProgressListener() {
                                        @Override
                                        public void onProgress(long progress) {
                                            DropboxBackup.this.listener.updateRestoreProgress(0, (int) (((float) finalRestored / (float) totalFilesToRestore) * 100), finalRestored + File.separator + totalFilesToRestore);
                                        }
                                    });
                                    // Closed before finishRestoreFileFromCloud is handed the file,
                                    // so all written bytes are flushed first.
                                    fos.close();
                                    finishRestoreFileFromCloud(restoredFile, instance, tempFilePath, fileName, cachedRestoredFiles, entry.getId(), totalRestored, totalFilesToRestore);
                                } else {
                                    totalRestored++;
                                    // A skipped file counts as done at once, and its own progress
                                    // is shown as 100.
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
            if (fos != null) {
                try { fos.close(); } catch (IOException closeError) { }
            }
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
            lastBackupDate = System.currentTimeMillis();
            writer.write(String.valueOf(lastBackupDate));
            writer.flush();
            writer.close();
            uploadFile(appInfoFile, null, "appInfo", false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BackupResult saveImageToCloud(File imagefile) {
        // Uses the same folder-plus-name key as tracks, with upload progress reported.
        return uploadFile(imagefile, null, getParentFromFile(imagefile.getPath()) + File.separator + imagefile.getName(), true, null);
    }

    @Override
    public BackupResult savePrefsToCloud() {
        // Always uploaded to the root as "/invenioPreferences", the name that the listing, restore
        // and stale-check code recognize.
        return uploadFile(createPrefsBackupFile(), null, "invenioPreferences", false, null);
    }

    @Override
    public BackupResult saveTrackToCloud(BackupTrack track) {
        String path = track.path;
        // The name is taken after the last "/". The old path, as its cloud folder and name, lets
        // uploadFile delete the older remote copy first.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // Null when the track has no old path, so uploadFile then deletes nothing first.
        String previousPath = track.oldPath == null ? null : getParentFromFile(track.oldPath) + File.separator + new File(track.oldPath).getName();
        // The key format matches deleteTrackFromCloud and finishBackup, so later deletes and stale
        // checks find this upload.
        return uploadFile(new File(track.path), track, getParentFromFile(track.path) + File.separator + fileName, true, previousPath);
    }

    @Override
    public void signIn() {
        // Posting to the main looper lets callers on any thread start the interactive flow.
        new Handler(Looper.getMainLooper()).post(new SignInTask(this));
    }

    @Override
    public void silentSignIn() {
        // The stored token is passed on as it is, even when empty.
        connectWithToken(AuthPrefs.instance.getToken());
    }

}
