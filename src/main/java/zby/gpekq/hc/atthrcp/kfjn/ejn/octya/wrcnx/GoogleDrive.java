/*
 * Backs up and restores music tracks, images, preferences and a summary file to a Drive folder
 * named Music_Backup, as one backend of CloudBackupBase. Sign-in goes through the Google sign-in
 * client, and once an account is known a Drive client is built and the folder's last backup date
 * and audio count are read on a background thread. The folder id and a listing of its files are
 * cached in fields that the methods share. prepareForBackup resets them, the save methods consult
 * the listing to choose between updating and creating a Drive file, and finishBackup deletes
 * listed files whose backupVersion property is older than the current one. Restore downloads each
 * listed file unless a local copy exists and its id is absent from the cached restore ids. Drive
 * failures are mapped to BackupResult values carrying a message and a retry flag.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.octya.wrcnx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.zz.invenio.carmen.R;

import app.dropbox.AuthPrefs;
import app.dropbox.backup.BackupConfig;
import app.dropbox.backup.CloudBackupBase;
import app.music.db.MusicDatabase;
import app.player.ui.track.BackupTrack;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class GoogleDrive extends CloudBackupBase {

    /**
     * Backend id handed to the base class and reported to listener.onSignedIn once sign-in
     * finishes.
     */
    public static final int ID = 0;
    /**
     * Request code for the sign-in screen started in signIn; the result comes back to the host
     * activity with this code.
     */
    public static final int REQUEST_CODE_SIGN_IN = 1;
    /** Where the Drive client sends its calls; the library's own by default. */
    public static String rootUrl = Drive.DEFAULT_ROOT_URL;
    /** What the Drive client's requests carry; null for the signed-in account's credential. */
    public static HttpRequestInitializer requestInitializer;
    /**
     * Built once in the constructor with the drive.file scope; used for the sign-in intent and for
     * signing out.
     */
    private GoogleSignInClient client; //google OAuthClient
    /**
     * Set from the last stored account or from a sign-in result, and cleared only after a
     * successful sign-out; its presence is what isSignInBefore reports.
     */
    private GoogleSignInAccount account; //Google signed in Account
    /**
     * Stays null until the private handleSignInResult builds it, so every Drive call assumes
     * sign-in has completed first; isSignInFully reports whether it is set.
     */
    private Drive driveService; //Google Drive Client
    /**
     * Cached across calls: most methods look the folder up only while this is null, and
     * prepareForBackup clears it so the lookup runs again.
     */
    private String appFolderId; //Id of the Music_Backup folder
    /**
     * A snapshot of the folder listing, refreshed by several methods; the save and delete methods
     * consult it to choose between updating an existing Drive file and creating a new one, so a
     * null snapshot leads to creating.
     */
    public List<com.google.api.services.drive.model.File> fileList; //Music_Backup folder files

    private final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"; //Google Custom folder mime type
    private final String CUSTOM_SCOPES = "drive"; //Google Custom Scopes

    /**
     * appProperties is requested because the folder and backupVersion properties drive file
     * matching and old-file cleanup.
     */
    private final String QUERY_FILE_FIELDS = "nextPageToken, files(id, name, appProperties, mimeType)"; //List files Response Fields
    private final String QUERY_FOLDER_FIELDS = "nextPageToken, files(id, name)"; //List folders Response Fields

    private final String QUERY_SEARCH_FOLDER_TRASH = "name = 'Music_Backup' and mimeType='" + FOLDER_MIME_TYPE + "' and trashed = true"; //Search for Music_Backup folder in trashed items
    private final String QUERY_SEARCH_FOLDER_NO_TRASH = "name = 'Music_Backup' and mimeType='" + FOLDER_MIME_TYPE + "' and trashed = false"; //Search for Music_Backup in not trashed items
    private final String QUERY_SEARCH_FOLDER = "name = 'Music_Backup' and mimeType='" + FOLDER_MIME_TYPE + "'"; //Search for Music_Backup

    private final String FIELD_STORAGE_QUOTA = "storageQuota"; //Search field to get the user's storage quota
    /**
     * Pairs with an opening quote that the caller puts before the folder id.
     */
    private final String IN_PARENTS = "' in parents"; //Search capability to get all files in parent
    private final String FIELD_ID = "id"; //Search for id

    private final String JSON_MESSAGE = "message"; //Json message key
    private final String JSON_REASON = "reason"; //Json reason key
    private final String JSON_ERROR = "errors"; //Json error key
    /**
     * This reason and the next three are matched in getErrorFromException; the first three set the
     * retry flag.
     */
    private final String BACKEND_ERROR = "backendError"; //Json backend error (retry)
    private final String RATE_LIMIT_ERROR = "rateLimitExceeded";//Json rate limit error (retry)
    private final String USER_RATE_LIMIT_ERROR = "userRateLimitExceeded";//Json user rate limit error (retry)
    private final String STORAGE_QUOTA_EXCEPTION = "storageQuotaExceeded";//Json storage quota error

    private final int DOWNLOAD_CHUNK_SIZE = 1024 * 1024; //Download chunk size

    /**
     * Only prepares sign-in; the Drive client is not built here, so silentSignIn or a sign-in
     * result must follow before any Drive call.
     */
    public GoogleDrive(Activity activity, BackupConfig config) {
        super(ID, config);
        // Sign-in options copied from the defaults, with the e-mail and the drive.file scope added
        GoogleSignInOptions build = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build();
        client = GoogleSignIn.getClient(activity, build);
        // When no account is stored, email stays unset and isSignInBefore returns false.
        account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null)
            email = account.getEmail();
    }

    @Override
    public boolean isSignInBefore() {
        return account != null;
    }

    @Override
    public void signIn() {
        // The intent shows the account picker and consent for the options set in the constructor.
        Intent intent = client.getSignInIntent();
        Activity host = listener.activity;
        // Without a host activity the request is dropped and no listener callback is made.
        if (host != null) {
            host.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
        }
    }

    @Override
    public boolean isSignInFully() {
        // True only once the private handleSignInResult has built the Drive client; a stored
        // account alone is not enough.
        return driveService != null;
    }

    @Override
    public void silentSignIn() {
        // Only a stored account can be signed in silently.
        if (account != null)
            handleSignInResult(account);
    }

    @Override
    public void logOut() {
        // Sign-out completes asynchronously; local state is reset only in the success callback, so
        // a failed sign-out keeps the Drive client and account usable.
        Task<Void> silentSignOut = client.signOut();
        OnSuccessListener<Void> onSignedOut = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                driveService = null;
                account = null;

                // The counters return to their signed-out values: zero files and -1 for the date,
                // unlike the 0 that getLastBackedUpInfo sets when a folder has files but no
                // readable date.
                totalFilesCount = 0;
                lastBackupDate = -1;

                listener.onLoggedOut();
            }
        };
        silentSignOut.addOnSuccessListener(onSignedOut);

        OnFailureListener onSignOutFailed = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only the message is forwarded; all fields are left as they were.
                listener.onLogOutFailed(e.getMessage());
            }
        };
        silentSignOut.addOnFailureListener(onSignOutFailed);
    }

    @Override
    public int getNameStringId() {
        return R.string.ogielvde_ogr;
    }

    @Override
    public int getIconDrawableId() {
        return R.drawable.crevi_id;
    }

    @Override
    public void handleSignInResult(Intent intent) {
        // A missing account or a failed status in the intent gives a failed task; only a
        // passing status with an account reaches onSuccess.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        OnSuccessListener<GoogleSignInAccount> onSuccess = new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                // Delegates to the private overload, which builds the client and then loads the
                // backup info.
                handleSignInResult(account);
            }
        };
        task.addOnSuccessListener(onSuccess);
        OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure is printed and shown through the listener; no fields change.
                e.printStackTrace();
                listener.showError(e.getMessage());
            }
        };
        task.addOnFailureListener(onFailure);
    }

    /**
     * account must be non-null, because its e-mail is read below.
     */
    private void handleSignInResult(GoogleSignInAccount account) {
        // Replaces any earlier account; the Drive client below is rebuilt on every call, so
        // calling this twice gives a fresh client.
        this.account = account;

        // The credential asks only for drive.file, which limits the client to files created or
        // opened with this app, so folder searches see only such folders.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(App.instance, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(this.account.getAccount());
        // A set requestInitializer replaces the account credential, and rootUrl is read here, so
        // changing either later affects only clients built afterwards.
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), requestInitializer != null ? requestInitializer : credential);
        builder.setApplicationName(App.instance.getLocalizedString(R.string.app_name));
        builder.setRootUrl(rootUrl);
        this.driveService = builder.build();

        this.email = account.getEmail();

        // The follow-up makes network calls, which Android forbids on the main thread; onSignedIn
        // is therefore called from this background thread, after the counts are loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getLastBackedUpInfo();
                listener.onSignedIn(ID);
            }
        }).start();
    }

    @Override
    public void getLastBackedUpInfo() {
        try {
            // The lookup never creates the folder; with no folder found the method returns and
            // leaves the counters untouched.
            if (appFolderId == null)
                getBackupDirectory(false);
            if (appFolderId == null)
                return;

            fileList = populateFileList(appFolderId);

            // An empty folder also leaves lastBackupDate and totalFilesCount as they were.
            if (fileList.isEmpty())
                return;

            // From here the date is 0 unless appInfo holds a parseable number; a first line of
            // 12345 sets it to 12345.
            lastBackupDate = 0;
            int count = 0;
            // appInfo supplies the date. Any other file is counted when its mime type contains
            // "audio".
            for (com.google.api.services.drive.model.File file : fileList) {
                if (file.getName().equals("appInfo")) {
                    // Only the first line is read, matching saveAppInfoFile, which writes the
                    // value as a single line.
                    InputStream info = driveService.files().get(file.getId()).executeMediaAsInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(info));
                    String line = reader.readLine();
                    reader.close();
                    try {
                        lastBackupDate = Long.parseLong(line);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Images and the text/plain preferences file do not match, so only audio
                    // uploads are counted; a file with no mime type throws and ends the loop
                    // through the outer catch.
                    if (file.getMimeType().contains("audio"))
                        count++;
                }
            }

            // Assigned only after the whole loop, so an exception during listing or reading keeps
            // the previous count.
            totalFilesCount = count;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasAlreadyBackedUpFiles() {
        try {
            // The lookup runs even with a cached id; it overwrites appFolderId only on a match, so
            // a cached id survives an empty or failed search.
            getBackupDirectory(false);

            if (appFolderId == null) {
                return false;
            }

            List<com.google.api.services.drive.model.File> files = populateFileList(appFolderId);
            // Any child counts, including the preferences and appInfo files.
            if (!files.isEmpty())
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public BackupResult prepareForBackup() {
        // Both caches are cleared so the folder is found again and the listing reflects the Drive
        // state at the start of this backup.
        appFolderId = null;
        try {
            String token = null;
            fileList = null;
            // Every result page is read and there is no break, so with several non-trashed folders
            // of that name the last one listed wins.
            do {
                Drive.Files.List reqFile = driveService.files().list();
                reqFile.setQ(QUERY_SEARCH_FOLDER_NO_TRASH);
                reqFile.setSpaces("drive");
                reqFile.setFields(QUERY_FOLDER_FIELDS);
                reqFile.setPageToken(token);

                FileList result = reqFile.execute();
                List<com.google.api.services.drive.model.File> files = result.getFiles();

                for (com.google.api.services.drive.model.File file : files) {
                    if (file.getName().equals("Music_Backup")) {
                        appFolderId = file.getId();
                    }
                }

                token = result.getNextPageToken();
            } while (token != null);

            // token is null after the first loop ends, so this search starts from the first page.
            if (appFolderId == null) {
                do {
                    Drive.Files.List reqFile = driveService.files().list();
                    reqFile.setQ(QUERY_SEARCH_FOLDER_TRASH);
                    reqFile.setSpaces("drive");
                    reqFile.setFields(QUERY_FOLDER_FIELDS);
                    reqFile.setPageToken(token);

                    FileList result = reqFile.execute();
                    List<com.google.api.services.drive.model.File> files = result.getFiles();

                    for (com.google.api.services.drive.model.File file : files) {
                        if (file.getName().equals("Music_Backup")) {
                            // Drive's files.delete removes the trashed folder permanently instead
                            // of restoring it, and appFolderId stays null.
                            appFolderId = null;
                            //remove folder
                            driveService.files().delete(file.getId()).execute();
                        }
                    }

                    token = result.getNextPageToken();
                } while (token != null);
            }

            // Having no usable folder is not an error: null is returned, and the first save
            // creates the folder through getBackupDirectory(true).
            if (appFolderId == null)
                return null;

            fileList = populateFileList(appFolderId);

        } catch (Exception e) {
            // A failure in any request is returned as a mapped BackupResult; fileList stays null
            // in that case because it was cleared before the listing.
            return getErrorFromException(e);
        }
        return null;
    }

    /**
     * create decides whether a missing folder is made; search failures are printed and swallowed,
     * and appFolderId may remain null.
     */
    private void getBackupDirectory(boolean create) {
        try {
            Drive.Files.List request = driveService.files().list();
            // This search leaves out trashed folders and reads only the first result page. It
            // takes the first name match.
            request.setQ(QUERY_SEARCH_FOLDER_NO_TRASH);
            request.setSpaces("drive");
            // No fields are set, so the response carries the API's default file fields, which
            // include id and name.
            FileList result = request.execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();
            for (com.google.api.services.drive.model.File file : files) {
                if (file.getName().equals("Music_Backup")) {
                    appFolderId = file.getId();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creation is tried only when no id is known, whether the search found nothing or failed.
        if (appFolderId == null && create) {
            appFolderId = createBackupDirectory();
        }
    }

    /**
     * Creates the folder with no parents, which Drive places in the root of My Drive, and returns
     * its id, or null on any failure.
     */
    private String createBackupDirectory() {
        String folderId;
        try {
            com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
            folder.setName("Music_Backup");
            folder.setMimeType(FOLDER_MIME_TYPE);

            Drive.Files.Create insertRequest = driveService.files().create(folder);
            // Only the id is asked for in the response.
            insertRequest.setFields(FIELD_ID);

            folderId = insertRequest.execute().getId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return folderId;
    }

    /**
     * Pages through all non-trashed children of the given folder and returns them in listing
     * order; unlike the other helpers it throws, so each caller's catch decides what a failure
     * means.
     */
    private List<com.google.api.services.drive.model.File> populateFileList(String parent) throws Exception {
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        String token = null;
        do {
            Drive.Files.List request = driveService.files().list();
            // With parent abc the query reads 'abc' in parents and trashed = false.
            request.setQ("'" + parent + IN_PARENTS + " and trashed = false");
            request.setSpaces("drive");
            request.setFields(QUERY_FILE_FIELDS);
            request.setPageToken(token);

            FileList result = request.execute();
            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                files.add(file);
            }
            token = result.getNextPageToken();
        } while (token != null);
        return files;
    }

    @Override
    public BackupResult savePrefsToCloud() {
        // null means success; any failure below is mapped by getErrorFromException.
        BackupResult errorToReturn = null;
        try {
            if (appFolderId == null)
                getBackupDirectory(true);

            // createPrefsBackupFile comes from the base class and supplies the local file whose
            // text is uploaded.
            File file = createPrefsBackupFile();
            FileContent mediaContent = new FileContent("text/plain", file);
            AbstractGoogleClientRequest<com.google.api.services.drive.model.File> request = null;

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName("invenioPreferences");

            fileMetadata.setMimeType("text/plain");

            Map<String, String> headerProperties = new HashMap<>();
            // The current backup version is stamped on the Drive file as an app property.
            headerProperties.put("backupVersion", AuthPrefs.instance.getBackupVersion());
            fileMetadata.setAppProperties(headerProperties);

            // The lookup uses only the cached listing; with a null fileList, as after
            // prepareForBackup found no folder, the preferences file is created rather than
            // updated.
            String prefsFileId = findPrefsInBackupFileList(fileList);
            if (prefsFileId != null) {
                request = driveService.files().update(prefsFileId, fileMetadata, mediaContent);
            } else {
                // Parents are set only on create; an update keeps the file where it already is.
                fileMetadata.setParents(Collections.singletonList(appFolderId));
                request = driveService.files().create(fileMetadata, mediaContent);
            }

            MediaHttpUploader uploader = request.getMediaHttpUploader();
            // Disabling direct upload makes the client use a resumable upload sent in chunks; the
            // chunk size must be a multiple of 256 KiB, and 1024 * 256 is exactly one.
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(1024 * 256);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    uploader.getUploadState().ordinal();
                }
            });

            request.execute();

        } catch (Exception e) {
            errorToReturn = getErrorFromException(e);
        }

        return errorToReturn;
    }

    @Override
    public BackupResult saveTrackToCloud(BackupTrack backupTrack) {
        // The track's current path names the local file; its old path, when set, is used to find
        // the existing Drive entry.
        File file = new File(backupTrack.path);
        return saveFileToCloud(file, backupTrack, "audio/*", backupTrack.type, backupTrack.oldPath);
    }

    @Override
    public BackupResult saveImageToCloud(File imageFile) {
        // Images are passed no old path, so they are matched by their current folder and name.
        return saveFileToCloud(imageFile, null, "image/*", 1, null);
    }

    private BackupResult saveFileToCloud(File file, final BackupTrack track, String mime, int type, String oldFilePath) {
        BackupResult errorToReturn = null;
        try {
            if (appFolderId == null)
                getBackupDirectory(true);

            final AbstractInputStreamContent mediaContent = new FileContent(mime, file);
            AbstractGoogleClientRequest<com.google.api.services.drive.model.File> request = null;

            String filename = file.getName();
            // getParentFromFile, from the base class, gives the folder name stored in the folder
            // property and used for matching.
            String folderName = getParentFromFile(file.getPath());

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(filename);
            fileMetadata.setMimeType(mime);

            Map<String, String> headerProperties = new HashMap<>();
            headerProperties.put("backupVersion", AuthPrefs.instance.getBackupVersion());
            // The folder property is what getBackedUpList and restoreData use to rebuild the local
            // path.
            headerProperties.put("folder", folderName);
            fileMetadata.setAppProperties(headerProperties);

            // The metadata already holds the new name and folder; only the lookup key switches to
            // the old path, so a moved or renamed track updates its existing Drive file, and the
            // update also renames it.
            if (oldFilePath != null) {
                filename = new File(oldFilePath).getName();
                folderName = getParentFromFile(oldFilePath);
            }

            String oldFileId = findFileInBackupFileList(fileList, folderName, filename);

            if (oldFileId != null) {
                request = driveService.files().update(oldFileId, fileMetadata, mediaContent);
            } else {
                request = driveService.files().create(fileMetadata, mediaContent);
                fileMetadata.setParents(Collections.singletonList(appFolderId));
            }

            MediaHttpUploader uploader = request.getMediaHttpUploader();
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(1024 * 256);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    int percentage = 0;
                    // Earlier states, such as initiation, fall through both cases and report
                    // nothing.
                    switch (uploader.getUploadState().ordinal()) {
                        case 3: // media upload in progress
                            try {
                                // An empty file returns without reporting, so no percentage is
                                // sent for it until the complete state.
                                if (mediaContent.getLength() == 0) {
                                    return;
                                }
                                // For example, 1,048,576 bytes sent of 4,194,304 reports 25.
                                percentage = (int) (uploader.getProgress() * 100);
                                listener.onUploadProgress(percentage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 4: // media upload complete
                            listener.onUploadProgress(100);
                            break;
                    }
                }
            });

            request.execute();

        } catch (Exception e) {
            errorToReturn = getErrorFromException(e);
        }

        return errorToReturn;
    }

    @Override
    public void deleteTrackFromCloud(String path) {
        try {
            // A cached listing is reused as it is; the folder is looked up and listed only when
            // none is cached, and without a folder nothing is deleted.
            if (fileList == null) {
                if (appFolderId == null)
                    getBackupDirectory(false);

                if (appFolderId == null)
                    return;

                fileList = populateFileList(appFolderId);
            }

            String filename = new File(path).getName();
            String folderName = getParentFromFile(path);

            // Matches by the folder property and the name, so a track is found only if it was
            // uploaded from a parent folder of the same name.
            String fileId = findFileInBackupFileList(fileList, folderName, filename);

            if (fileId != null) {
                //remove file
                driveService.files().delete(fileId).execute();
            }

        } catch (Exception e) {
            // Every failure is only printed; the caller gets no result.
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> getBackedUpList() {
        try {
            // fileList is cleared first, so a failure below leaves it null rather than holding an
            // older listing.
            fileList = null;
            if (appFolderId == null)
                getBackupDirectory(false);

            if (appFolderId == null)
                return null;

            fileList = populateFileList(appFolderId);

            if (fileList == null)
                return null;

            ArrayList<String> backedUpList = new ArrayList<>();
            for (com.google.api.services.drive.model.File file : fileList) {
                // The preferences file and the summary are not tracks and are excluded.
                if (file.getName().equals("invenioPreferences") || file.getName().equals("appInfo"))
                    continue;

                String tempPath = null;
                Map<String, String> properties = file.getAppProperties();
                // Files without app properties, or whose folder gives no path, fall back to the
                // default temp path.
                if (properties != null)
                    tempPath = getPathForTempFile(properties.get("folder"));

                if (tempPath == null)
                    tempPath = getDefaultPathForTempFile();

                // Every occurrence of the public Music directory's path is removed; with a Music
                // directory of /m/Music, the path /m/Music/Rock/ becomes /Rock/, and the name is
                // appended with no separator added.
                tempPath = tempPath.replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), "");

                backedUpList.add(tempPath + file.getName());
            }

            // The list may be empty; null means a missing folder or a failure.
            return backedUpList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void finishBackup() {

        try {
            // The listing is reloaded so the cleanup sees the files this backup just uploaded with
            // the current version.
            fileList = null;
            if (appFolderId == null)
                getBackupDirectory(false);

            if (appFolderId == null) {
                // The base class's finishBackup runs on every path, including a missing folder and
                // failures.
                super.finishBackup();
                return;
            }

            fileList = populateFileList(appFolderId);

            if (fileList != null) {
                // Deletes are grouped into one batch request rather than sent one by one.
                BatchRequest batch = driveService.batch();
                boolean needToBatch = false;
                for (com.google.api.services.drive.model.File file : fileList) {
                    if (file.getName().equals("invenioPreferences"))
                        continue;
                    if (file.getName().equals("appInfo"))
                        continue;

                    boolean isOldFile = true;
                    Map<String, String> properties = file.getAppProperties();
                    if (properties != null) {
                        String backupVersion = properties.get("backupVersion");
                        try {
                            // Versions are compared as numbers: with current version 6, files
                            // stamped 6 or 7 are kept and a file stamped 5 is deleted. A missing,
                            // empty or unparseable stamp, or no properties at all, leaves
                            // isOldFile true, and an unparseable current version does the same for
                            // every file.
                            if (backupVersion != null && !TextUtils.isEmpty(backupVersion) && (Long.parseLong(backupVersion) >= Long.parseLong(AuthPrefs.instance.getBackupVersion()))) {
                                isOldFile = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (isOldFile) {
                        Drive.Files.Delete requestDelete = driveService.files().delete(file.getId());
                        // Per-item results are ignored, so one failed delete neither stops the
                        // others nor raises an error here.
                        JsonBatchCallback<Void> callback = new JsonBatchCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid, HttpHeaders headers) {
                            }

                            @Override
                            public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                            }
                        };

                        // Each delete is queued in the batch, and nothing is sent until
                        // batch.execute().
                        requestDelete.queue(batch, callback);

                        needToBatch = true;
                    }
                }
                // The batch is sent only when it holds at least one delete.
                if (needToBatch)
                    batch.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finishBackup();
    }

    @Override
    public BackupResult restoreData() {
        BackupResult errorToReturn = null;
        try {
            // As in getBackedUpList, the listing is rebuilt from Drive before restoring.
            fileList = null;
            if (appFolderId == null)
                getBackupDirectory(false);

            if (appFolderId == null)
                return new BackupResult("NTR", R.string._ghrotsotene_nroti, false, false);

            fileList = populateFileList(appFolderId);
            int count = 0;
            MusicDatabase db = MusicDatabase.getInstance(App.instance);
            if (fileList == null)
                return new BackupResult("NTR", R.string._ghrotsotene_nroti, false, false);
            // The summary is not restored, nor counted in the progress.
            fileList.removeIf(file -> file.getName().equals("appInfo"));

            List<String> ids = new ArrayList<>();
            for (com.google.api.services.drive.model.File file : fileList) {
                ids.add(file.getId());
            }

            // getCachedRestoreData comes from the base class; ids in the list it returns are
            // downloaded again even when a local file of the same name exists.
            List<String> cachedIds = getCachedRestoreData(ids);

            for (com.google.api.services.drive.model.File file : fileList) {
                if (file.getName().equals("appInfo"))
                    continue;

                if (file.getName().equals("invenioPreferences")) {
                    InputStream prefsStream = driveService.files().get(file.getId()).executeMediaAsInputStream();
                    parsePreferences(prefsStream);
                    db.removeCacheEntry(file.getId());
                    // The preferences file counts toward progress, though no progress is reported
                    // for it here.
                    count++;
                    continue;
                }

                String backupPath = null;
                Map<String, String> properties = file.getAppProperties();
                if (properties != null)
                    backupPath = getPathForTempFile(properties.get("folder"));

                if (backupPath == null)
                    backupPath = getDefaultPathForTempFile();

                File fileToCheck = new File(backupPath, file.getName());

                // A file already present locally and absent from the cached list is skipped but
                // counted; the 3rd of 12 files reports 25 and the label 3/12, since File.separator
                // is / on Android.
                if (!cachedIds.contains(file.getId()) && fileToCheck.exists()) {
                    count++;
                    listener.updateRestoreProgress(100, (int) (((float) count / (float) fileList.size()) * 100), count + File.separator + fileList.size());
                    continue;
                }

                // The download goes to a temporary file in the target folder, named by the current
                // time in milliseconds, and finishRestoreFileFromCloud is then handed both the
                // temporary file and the real name.
                File temp = new File(backupPath, String.valueOf(System.currentTimeMillis()));
                temp.createNewFile();
                OutputStream fos = new FileOutputStream(temp);

                try {
                    Drive.Files.Get downloadRequest = driveService.files().get(file.getId());

                    // count is raised before the download, so the value passed on includes this
                    // file.
                    count++;

                    MediaHttpDownloader downloader = downloadRequest.getMediaHttpDownloader();
                    downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader progressDownloader) throws IOException {
                        }
                    });

                    // Media is fetched in ranges of 32 MiB, which is 33,554,432 bytes per request,
                    // so a 100 MiB file takes four requests.
                    downloader.setChunkSize(32 * 1024 * 1024);

                    downloadRequest.executeMediaAndDownloadTo(fos);
                    fos.close();
                    // finishRestoreFileFromCloud, from the base class, also receives the counters
                    // for progress and the cached ids.
                    finishRestoreFileFromCloud(temp, db, backupPath, file.getName(), cachedIds, file.getId(), count, fileList.size());
                } catch (Exception e) {
                    // A download failure closes the stream, deletes the partial temp file and ends
                    // the loop with that error, so later files are not restored.
                    errorToReturn = getErrorFromException(e);
                    try { fos.close(); } catch (IOException closeError) { }
                    if (temp != null)
                        temp.delete();
                }

                if (errorToReturn != null)
                    break;

            }

        } catch (Exception e) {
            // Failures outside a single download, such as listing or reading preferences, end the
            // restore with their mapped error.
            errorToReturn = getErrorFromException(e);
        }

        return errorToReturn;
    }

    @Override
    public void saveAppInfoFile(int totalBackedUp) {
        // The count is stored before the upload, so it is updated even if writing or uploading
        // fails.
        this.totalFilesCount = totalBackedUp;
        try {
            if (appFolderId == null)
                getBackupDirectory(true);

            // The summary is written to the app cache dir as one line holding the current time in
            // milliseconds, the value that getLastBackedUpInfo reads back.
            String cacheDir = App.instance.getCacheDir().getPath();
            File infoFile = new File(cacheDir, "appInfo");
            if (!infoFile.exists())
                infoFile.createNewFile();
            FileWriter writer = new FileWriter(infoFile);
            lastBackupDate = System.currentTimeMillis();
            writer.write(String.valueOf(lastBackupDate));
            writer.flush();
            writer.close();

            FileContent mediaContent = new FileContent("text/plain", infoFile);
            AbstractGoogleClientRequest<com.google.api.services.drive.model.File> request = null;

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName("appInfo");

            fileMetadata.setMimeType("text/plain");

            String fileId = null;

            Drive.Files.List reqFile = driveService.files().list();
            // This searches Drive instead of the cached listing, so an existing appInfo is updated
            // even when fileList is stale; only the first result page is read.
            reqFile.setQ("'" + appFolderId + IN_PARENTS + " and mimeType='text/plain' and trashed = false and name='appInfo'");

            FileList result = reqFile.execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();

            // The query already restricts to appInfo in this folder; the first match is taken.
            for (com.google.api.services.drive.model.File f : files) {
                if (f.getName().equals("appInfo")) {
                    fileId = f.getId();
                    break;
                }
            }

            if (fileId != null) {
                request = driveService.files().update(fileId, fileMetadata, mediaContent);
            } else {
                request = driveService.files().create(fileMetadata, mediaContent);
                fileMetadata.setParents(Collections.singletonList(appFolderId));
            }

            MediaHttpUploader uploader = request.getMediaHttpUploader();

            // Direct upload sends the small file in a single request instead of a resumable
            // session.
            uploader.setDirectUploadEnabled(true);
            request.execute();

        } catch (Exception e) {
            // Failures are only printed; lastBackupDate already holds the new time locally.
            e.printStackTrace();
        }
    }

    @Override
    public String getAppPackage() {
        return "com.google.android.apps.docs";
    }

    @Override
    public String getCloudHttpAddress() {
        return "https://drive.google.com/drive/u/0/my-drive";
    }

    /**
     * Returns the id of the first file named invenioPreferences, or null for a null list or no
     * match.
     */
    private String findPrefsInBackupFileList(List<com.google.api.services.drive.model.File> fileList) {
        if (fileList == null)
            return null;

        for (com.google.api.services.drive.model.File f : fileList) {
            if (f.getName().equals("invenioPreferences"))
                return f.getId();
        }

        return null;
    }

    private String findFileInBackupFileList(List<com.google.api.services.drive.model.File> fileList, String folderName, String filename) {
        if (fileList == null)
            return null;

        for (com.google.api.services.drive.model.File f : fileList) {
            // The two special files are written without a folder property, so they are skipped
            // before matching.
            if (f.getName().equals("invenioPreferences") || f.getName().equals("appInfo"))
                continue;
            try {
                // A file with no app properties throws here, and the exception is printed and that
                // file skipped; sameFile, from the base class, compares the stored folder and name
                // with the requested ones.
                if (sameFile((String) f.getAppProperties().get("folder"), f.getName(), folderName, filename))
                    return f.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Maps an exception to a BackupResult of code, message, retry flag and a fourth flag, which is
     * false only for network errors, a missing local file and the storage quota reason.
     */
    private BackupResult getErrorFromException(Exception e) {
        e.printStackTrace();
        BackupResult errorToReturn;

        // Connection-level failures get the code BIC and are marked for retry.
        if ((e instanceof SSLException) || (e instanceof SocketTimeoutException) || (e instanceof UnknownHostException) || (e instanceof ConnectException)) {
            int errorMessageId = R.string.nooonecn_cnti;
            errorToReturn = new BackupResult("BIC", errorMessageId, true, false);
        } else if (e instanceof FileNotFoundException) {
            // For a missing local file the code is the cause as text, which is the word null when
            // no cause is set, and the exception message is passed instead of a string id.
            errorToReturn = new BackupResult(String.valueOf(e.getCause()), e.getMessage(), false, false);
        } else {
            // The Google API error JSON follows the first line of the message
            int errorMessageId = R.string.neuikuarftcar_bihnodc_pcs_lo_r;
            boolean retry = false;
            try {
                // The substring starts at the line break itself, which JSONObject skips as
                // whitespace. A message with no line break, or no message at all, throws and falls
                // to the catch, giving the generic message, no retry and the fourth flag true. A
                // body whose errors[0].reason is rateLimitExceeded yields the code
                // rateLimitExceeded with retry true.
                String jsonError = e.getMessage().substring(e.getMessage().indexOf("\n"));
                JSONObject error = new JSONObject(jsonError);
                String errorMessage = error.getString(JSON_MESSAGE);
                JSONObject errorDetailsObject = error.getJSONArray(JSON_ERROR).getJSONObject(0);
                String errorType = errorDetailsObject.getString(JSON_REASON);

                // Only backend and rate-limit reasons are marked for retry. A storage quota reason
                // swaps in its own message, is not retried and, as with Dropbox, is not marked
                // unexpected. Any other reason keeps the generic message.
                switch (errorType) {
                    case STORAGE_QUOTA_EXCEPTION:
                        errorMessageId = R.string.orreogce_upnt_rech_sl_daunoo;
                        break;
                    case BACKEND_ERROR:
                    case RATE_LIMIT_ERROR:
                    case USER_RATE_LIMIT_ERROR:
                        retry = true;
                }

                errorToReturn = new BackupResult(errorType, errorMessageId, retry, !STORAGE_QUOTA_EXCEPTION.equals(errorType));
            } catch (Exception jsonException) {
                e.printStackTrace();
                errorToReturn = new BackupResult(e.getMessage(), errorMessageId, false, true);
            }
        }

        return errorToReturn;
    }

    @Override
    public long getFreeSpace() {
        // -1 is returned when the quota request or its fields fail; otherwise the result is limit
        // minus usage, so a 16,106,127,360-byte limit with 5,368,709,120 used gives
        // 10,737,418,240.
        long freeSpace = -1;
        try {
            Drive.About about = driveService.about();
            Drive.About.Get request = about.get();
            request.setFields(FIELD_STORAGE_QUOTA);

            // Only storageQuota is requested; getLimit and getUsage are unboxed into long, so a
            // missing value throws and also yields -1.
            About.StorageQuota storageQuota = request.execute().getStorageQuota();
            long limitInBytes = storageQuota.getLimit();
            long usageInBytes = storageQuota.getUsage();

            freeSpace = limitInBytes - usageInBytes;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return freeSpace;
    }

}
