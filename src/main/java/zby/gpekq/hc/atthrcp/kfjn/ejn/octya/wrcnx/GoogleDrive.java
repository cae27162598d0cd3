package zby.gpekq.hc.atthrcp.kfjn.ejn.octya.wrcnx;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import c.f.b.c.b.e.d.c.f_2;
import c.f.b.c.b.e.d.c.l;
import c.f.b.c.k.h;
import c.f.c.a.b.e_2;
import c.f.c.a.b.o;
import c.f.c.b.a.c.b_2;
import c.f.c.b.a.c.c_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class GoogleDrive extends CloudBackupBase {

    public static final int ID = 0;
    public static final int REQUEST_CODE_SIGN_IN = 1;
    private c.f.b.c.b.e.d.a_2 client; //google OAuthClient
    private GoogleSignInAccount account; //Google signed in Account
    private c.f.c.b.a.a_2 driveService; //Google Drive Client
    private String appFolderId; //Id of the Music_Backup folder
    public List<c.f.c.b.a.c.b_2> fileList; //Music_Backup folder files

    private final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"; //Google Custom folder mime type
    private final String CUSTOM_SCOPES = "drive"; //Google Custom Scopes

    private final String QUERY_FILE_FIELDS = "nextPageToken, files(id, name, appProperties, mimeType)"; //List files Response Fields
    private final String QUERY_FOLDER_FIELDS = "nextPageToken, files(id, name)"; //List folders Response Fields

    private final String QUERY_SEARCH_FOLDER_TRASH = "name = 'Music_Backup' and mimeType='" + FOLDER_MIME_TYPE + "' and trashed = true"; //Search for Music_Backup folder in trashed items
    private final String QUERY_SEARCH_FOLDER_NO_TRASH = "name = 'Music_Backup' and mimeType='" + FOLDER_MIME_TYPE + "' and trashed = false"; //Search for Music_Backup in not trashed items
    private final String QUERY_SEARCH_FOLDER = "name = 'Music_Backup' and mimeType='" + FOLDER_MIME_TYPE + "'"; //Search for Music_Backup

    private final String FIELD_STORAGE_QUOTA = "storageQuota"; //Search field to get the user's storage quota
    private final String IN_PARENTS = "' in parents"; //Search capability to get all files in parent
    private final String FIELD_ID = "id"; //Search for id

    private final String JSON_MESSAGE = "message"; //Json message key
    private final String JSON_REASON = "reason"; //Json reason key
    private final String JSON_ERROR = "errors"; //Json error key
    private final String BACKEND_ERROR = "backendError"; //Json backend error (retry)
    private final String RATE_LIMIT_ERROR = "rateLimitExceeded";//Json rate limit error (retry)
    private final String USER_RATE_LIMIT_ERROR = "userRateLimitExceeded";//Json user rate limit error (retry)
    private final String STORAGE_QUOTA_EXCEPTION = "storageQuotaExceeded";//Json storage quota error

    private final int DOWNLOAD_CHUNK_SIZE = 1024 * 1024; //Download chunk size

    public GoogleDrive(Activity activity, BackupConfig config) {
        super(ID, config);
        // Sign-in options copied from the defaults, with the drive.file scope added
        GoogleSignInOptions defaultOptions = GoogleSignInOptions.p;
        Objects.requireNonNull(defaultOptions, "null reference");
        Set<Scope> scopes = new HashSet<>(defaultOptions.b);
        boolean serverAuthCodeRequested = defaultOptions.e;
        boolean forceCodeForRefreshToken = defaultOptions.f;
        boolean idTokenRequested = defaultOptions.d;
        String serverClientId = defaultOptions.g;
        Account defaultAccount = defaultOptions.c_4;
        String hostedDomain = defaultOptions.h;
        Map<Integer, GoogleSignInOptionsExtensionParcelable> extensions = GoogleSignInOptions.s(defaultOptions.i);
        String logSessionId = defaultOptions.j;
        scopes.add(GoogleSignInOptions.l);
        scopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));
        // If o is present, n is removed before the options are rebuilt.
        if (scopes.contains(GoogleSignInOptions.o)) {
            Scope conflictingScope = GoogleSignInOptions.n;
            if (scopes.contains(conflictingScope)) {
                scopes.remove(conflictingScope);
            }
        }
        if (idTokenRequested && (defaultAccount == null || !scopes.isEmpty())) {
            scopes.add(GoogleSignInOptions.m);
        }
        GoogleSignInOptions build = new GoogleSignInOptions(3, new ArrayList<>(scopes), defaultAccount, idTokenRequested,
                serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions, logSessionId);
        client = new c.f.b.c.b.e.d.a_2(activity, build);
        l storage = l.b(activity);
        GoogleSignInAccount signedInAccount;
        // The stored account is read under the storage object's lock. When it is null, email stays
        // unset and isSignInBefore returns false.
        synchronized (storage) {
            signedInAccount = storage.b;
        }
        account = signedInAccount;
        if (account != null)
            email = account.d;
    }

    @Override
    public boolean isSignInBefore() {
        return account != null;
    }

    @Override
    public void signIn() {
        Context signInContext = client.a;
        Intent intent;
        // The intent variant depends on client.c(). Two of the branches relabel the intent with a
        // dedicated action before it is started.
        switch (c.f.b.c.b.e.d.h.a[client.c() - 1]) {
            case 1: {
                GoogleSignInOptions options = (GoogleSignInOptions) client.c_4;
                f_2.a.a("getFallbackSignInIntent()");
                intent = f_2.a(signInContext, options);
                intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                break;
            }
            case 2:
                intent = f_2.a(signInContext, (GoogleSignInOptions) client.c_4);
                break;
            default: {
                GoogleSignInOptions options = (GoogleSignInOptions) client.c_4;
                f_2.a.a("getNoImplementationSignInIntent()");
                intent = f_2.a(signInContext, options);
                intent.setAction("com.google.android.gms.auth.NO_IMPL");
                break;
            }
        }
        // Without a host, no sign-in screen is started and no callback fires.
        b.m.a.d_2 host = listener.host;
        if (host != null) {
            host.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
        }
    }

    @Override
    public boolean isSignInFully() {
        return driveService != null;
    }

    @Override
    public void silentSignIn() {
        handleSignInResult(account);
    }

    @Override
    public void logOut() {
        c.f.b.c.k.l silentSignOut = client.b();
        // On success, the totals reset to 0 and -1 until the next getLastBackedUpInfo. Clearing
        // driveService makes isSignInFully return false.
        c.f.b.c.k.b_2 onSignedOut = new c.f.b.c.k.b_2() {
            @Override
            public void a(Object o) {
                Void aVoid = (Void) o;
                driveService = null;
                account = null;

                totalFilesCount = 0;
                lastBackupDate = -1;

                listener.onLoggedOut();
            }
        };
        Executor executor = c.f.b.c.k.e_2.a;
        silentSignOut.b.a(new h<>(executor, onSignedOut));
        silentSignOut.d();

        c.f.b.c.k.a_2 onSignOutFailed = new c.f.b.c.k.a_2() {
            @Override
            public void a(Exception e) {
                listener.onLogOutFailed(e.getMessage());
            }
        };
        silentSignOut.b.a(new c.f.b.c.k.f_2<>(executor, onSignOutFailed));
        silentSignOut.d();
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
        c.f.b.c.b.e.d.b_2 signInResult;
        // A null intent is treated as a failed sign-in with Status.g.
        if (intent == null) {
            signInResult = new c.f.b.c.b.e.d.b_2(null, Status.g);
        } else {
            // A missing account gives a failed result, using the intent's status or Status.g when
            // the intent has none. Only a passing status with an account reaches onSuccess.
            Status status = (Status) intent.getParcelableExtra("googleSignInStatus");
            GoogleSignInAccount signInAccount = (GoogleSignInAccount) intent.getParcelableExtra("googleSignInAccount");
            if (signInAccount == null) {
                signInResult = new c.f.b.c.b.e.d.b_2(null, status == null ? Status.g : status);
            } else {
                signInResult = new c.f.b.c.b.e.d.b_2(signInAccount, Status.e);
            }
        }
        GoogleSignInAccount resultAccount = signInResult.b;
        c.f.b.c.k.l task;
        if (signInResult.a.r() && resultAccount != null) {
            task = new c.f.b.c.k.l();
            task.c(resultAccount);
        } else {
            c.f.b.c.d.j.b_2 apiException = c.f.b.c.c.a_2.B(signInResult.a);
            task = new c.f.b.c.k.l();
            task.b(apiException);
        }
        c.f.b.c.k.b_2 onSuccess = new c.f.b.c.k.b_2() {
            @Override
            public void a(Object o) {
                GoogleSignInAccount account = (GoogleSignInAccount) o;
                handleSignInResult(account);
            }
        };
        Executor executor = c.f.b.c.k.e_2.a;
        task.b.a(new h<>(executor, onSuccess));
        task.d();
        c.f.b.c.k.a_2 onFailure = new c.f.b.c.k.a_2() {
            @Override
            public void a(Exception e) {
                e.printStackTrace();
                listener.onSignInFailed(e.getMessage());
            }
        };
        task.b.a(new c.f.b.c.k.f_2<>(executor, onFailure));
        task.d();
    }

    /**
     * account must be non-null, because its d field is read below.
     */
    private void handleSignInResult(GoogleSignInAccount account) {
        this.account = account;

        // OAuth2 scope string for the Drive credential
        Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
        c.f.b.d.a_2.d(scopes != null && scopes.iterator().hasNext());
        StringBuilder scopeBuilder = new StringBuilder().append("oauth2: ");
        String separator = String.valueOf(' ');
        Iterator<String> iterator = scopes.iterator();
        StringBuilder joinedScopes = new StringBuilder();
        if (iterator.hasNext()) {
            joinedScopes.append(iterator.next());
            while (iterator.hasNext()) {
                joinedScopes.append(separator);
                joinedScopes.append(iterator.next());
            }
        }
        String scopeString = scopeBuilder.append(joinedScopes.toString()).toString();

        c.f.c.a.a.c.a.a.a.a_2 credential = new c.f.c.a.a.c.a.a.a.a_2(App.context, scopeString);
        if (this.account.d == null) {
            credential.c_4 = null;
        } else {
            // The Account is built only for its name, which is the same e-mail string.
            credential.c_4 = new android.accounts.Account(this.account.d, "com.google").name;
        }
        c.f.c.b.a.a_2.b_2 builder = new c.f.c.b.a.a_2.b_2(new c.f.c.a.b.d0.e_2(), new c.f.c.a.c.j.a_2(), credential);
        builder.g = App.context.getStringById(R.string.app_name);
        this.driveService = new c.f.c.b.a.a_2(builder);

        this.email = account.d;

        // Network calls stay off the calling thread. onSignedIn fires from this worker even if
        // loading the backup info failed, since that method catches its own errors.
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
        Pair<Long, Integer> valuesToReturn = new Pair<>(0L, 0);
        try {
            // The lookup never creates the folder. With no folder, or an empty one, the previous
            // totals are left as they were.
            if (appFolderId == null)
                getBackupDirectory(false);
            if (appFolderId == null)
                return;

            fileList = populateFileList(appFolderId);

            if (fileList.isEmpty())
                return;

            // Once files exist, the date starts at 0 rather than -1. If appInfo is missing or
            // unreadable, 0 remains.
            lastBackupDate = 0;
            int count = 0;
            // appInfo supplies the date. Any other file is counted when its k() value contains
            // "audio".
            for (c.f.c.b.a.c.b_2 file : fileList) {
                if (file.l().equals("appInfo")) {
                    InputStream info = driveService.new c_2().c(file.j()).q().b();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(info));
                    String line = reader.readLine();
                    try {
                        lastBackupDate = Long.parseLong(line);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (file.k().contains("audio"))
                        count++;
                }
            }

            totalFilesCount = count;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasAlreadyBackedUpFiles() {
        // Any file in the folder counts, including the preferences and appInfo files.
        try {
            getBackupDirectory(false);

            if (appFolderId == null) {
                return false;
            }

            List<c.f.c.b.a.c.b_2> files = populateFileList(appFolderId);
            if (!files.isEmpty())
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public BackupResult prepareForBackup() {
        appFolderId = null;
        try {
            String token = null;
            fileList = null;
            // Pages through live (untrashed) Music_Backup folders. When several match, the last
            // one seen wins.
            do {
                c.f.c.b.a.a_2.c_2.d_2 reqFile = driveService.new c_2().d();
                reqFile.r(QUERY_SEARCH_FOLDER_NO_TRASH);
                reqFile.s("drive");
                reqFile.p(QUERY_FOLDER_FIELDS);
                reqFile.q(token);

                c_2 result = reqFile.g();
                List<c.f.c.b.a.c.b_2> files = result.i();

                for (c.f.c.b.a.c.b_2 file : files) {
                    if (file.l().equals("Music_Backup")) {
                        appFolderId = file.j();
                    }
                }

                token = result.j();
            } while (token != null);

            // The trash pass runs only when no live folder exists. token is always null after the
            // first loop, so this search also starts from the first page. Every trashed
            // Music_Backup folder is removed and appFolderId stays null.
            if (appFolderId == null) {
                do {
                    c.f.c.b.a.a_2.c_2.d_2 reqFile = driveService.new c_2().d();
                    reqFile.r(QUERY_SEARCH_FOLDER_TRASH);
                    reqFile.s("drive");
                    reqFile.p(QUERY_FOLDER_FIELDS);
                    reqFile.q(token);

                    c_2 result = reqFile.g();
                    List<c.f.c.b.a.c.b_2> files = result.i();

                    for (c.f.c.b.a.c.b_2 file : files) {
                        if (file.l().equals("Music_Backup")) {
                            appFolderId = null;
                            //remove folder
                            driveService.new c_2().b(file.j()).g();
                        }
                    }

                    token = result.j();
                } while (token != null);
            }

            // With no live folder, this returns success with appFolderId still null. The save
            // methods then create the folder through getBackupDirectory(true).
            if (appFolderId == null)
                return null;

            fileList = populateFileList(appFolderId);

        } catch (Exception e) {
            return getErrorFromException(e);
        }
        return null;
    }

    private void getBackupDirectory(boolean create) {
        try {
            c.f.c.b.a.a_2.c_2.d_2 request = driveService.new c_2().d();
            // This search does not filter on trash state and reads only the first result page. It
            // takes the first name match.
            request.r(QUERY_SEARCH_FOLDER);
            request.s("drive");
            c.f.c.b.a.c.c_2 result = (c.f.c.b.a.c.c_2) request.g();
            List<c.f.c.b.a.c.b_2> files = result.i();
            for (c.f.c.b.a.c.b_2 file : files) {
                if (file.l().equals("Music_Backup")) {
                    appFolderId = file.j();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A folder is created only when asked for and none was found. If creation fails,
        // appFolderId stays null.
        if (appFolderId == null && create) {
            appFolderId = createBackupDirectory();
        }
    }

    private String createBackupDirectory() {
        String folderId;
        try {
            c.f.c.b.a.c.b_2 folder = new c.f.c.b.a.c.b_2();
            folder.o("Music_Backup");
            folder.n(FOLDER_MIME_TYPE);

            c.f.c.b.a.a_2.c_2.a_3 insertRequest = driveService.new c_2().new a_3(folder);
            insertRequest.p(FIELD_ID);

            folderId = insertRequest.g().j();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return folderId;
    }

    /**
     * Follows nextPageToken until it is null, so the list covers every untrashed child of parent.
     * Request errors propagate to the caller.
     */
    private List<c.f.c.b.a.c.b_2> populateFileList(String parent) throws Exception {
        List<c.f.c.b.a.c.b_2> files = new ArrayList<>();
        String token = null;
        do {
            c.f.c.b.a.a_2.c_2.d_2 request = driveService.new c_2().d();
            // For example, a parent "abc" gives the query: 'abc' in parents and trashed = false
            request.r("'" + parent + IN_PARENTS + " and trashed = false");
            request.s("drive");
            request.p(QUERY_FILE_FIELDS);
            request.q(token);

            c.f.c.b.a.c.c_2 result = request.g();
            for (c.f.c.b.a.c.b_2 file : result.i()) {
                files.add(file);
            }
            token = result.j();
        } while (token != null);
        return files;
    }

    @Override
    public BackupResult savePrefsToCloud() {
        BackupResult errorToReturn = null;
        try {
            if (appFolderId == null)
                getBackupDirectory(true);

            File file = createPrefsBackupFile();
            e_2 mediaContent = new e_2("text/plain", file);
            c.f.c.a.a.f.b_2 request = null;

            c.f.c.b.a.c.b_2 fileMetadata = new c.f.c.b.a.c.b_2();
            fileMetadata.o("invenioPreferences");

            fileMetadata.n("text/plain");

            Map<String, String> headerProperties = new HashMap<>();
            headerProperties.put("backupVersion", AuthPrefs.instance.getBackupVersion());
            fileMetadata.m(headerProperties);

            String prefsFileId = findPrefsInBackupFileList(fileList);
            if (prefsFileId != null) {
                request = driveService.new c_2().e(prefsFileId, fileMetadata, mediaContent);
            } else {
                // Only a newly created preferences file needs the parent folder; an update keeps
                // its place.
                fileMetadata.p(Collections.singletonList(appFolderId));
                request = driveService.new c_2().a(fileMetadata, mediaContent);
            }

            c.f.c.a.a.e.c_2 uploader = request.i_3;
            uploader.k = false;
            // Uploads are sent in 256 KiB chunks (262144 bytes).
            uploader.f(1024 * 256);
            uploader.l = new c.f.c.a.a.e.d_2() {
                @Override
                public void a(c.f.c.a.a.e.c_2 uploader) throws IOException {
                    uploader.a.ordinal();
                }
            };

            c.f.c.b.a.c.b_2 result = (c.f.c.b.a.c.b_2) request.g();

        } catch (Exception e) {
            errorToReturn = getErrorFromException(e);
        }

        return errorToReturn;
    }

    @Override
    public BackupResult saveTrackToCloud(BackupTrack backupTrack) {
        File file = new File(backupTrack.path);
        return saveFileToCloud(file, backupTrack, "audio/*", backupTrack.type, backupTrack.oldPath);
    }

    @Override
    public BackupResult saveImageToCloud(File imageFile) {
        return saveFileToCloud(imageFile, null, "image/*", 1, null);
    }

    private BackupResult saveFileToCloud(File file, final BackupTrack track, String mime, int type, String oldFilePath) {
        BackupResult errorToReturn = null;
        try {
            if (appFolderId == null)
                getBackupDirectory(true);

            final c.f.c.a.b.b_2 mediaContent = new e_2(mime, file);
            c.f.c.a.a.f.b_2 request = null;

            String filename = file.getName();
            String folderName = getParentFromFile(file.getPath());

            c.f.c.b.a.c.b_2 fileMetadata = new c.f.c.b.a.c.b_2();
            fileMetadata.o(filename);
            fileMetadata.n(mime);

            // The properties record the file's current folder before any old path is applied
            // below. A renamed track therefore updates its existing entry with the new name and
            // folder.
            Map<String, String> headerProperties = new HashMap<>();
            headerProperties.put("backupVersion", AuthPrefs.instance.getBackupVersion());
            headerProperties.put("folder", folderName);
            fileMetadata.m(headerProperties);

            // For a moved or renamed track, the existing upload is located by its old folder and
            // name so it is replaced rather than duplicated.
            if (oldFilePath != null) {
                filename = new File(oldFilePath).getName();
                folderName = getParentFromFile(oldFilePath);
            }

            // Lookup uses the cached fileList. When that list is null, every save creates a new
            // file.
            String oldFileId = findFileInBackupFileList(fileList, folderName, filename);

            if (oldFileId != null) {
                request = driveService.new c_2().e(oldFileId, fileMetadata, mediaContent);
            } else {
                request = driveService.new c_2().a(fileMetadata, mediaContent);
                fileMetadata.p(Collections.singletonList(appFolderId));
            }

            c.f.c.a.a.e.c_2 uploader = request.i_3;
            uploader.k = false;
            uploader.f(1024 * 256);
            uploader.l = new c.f.c.a.a.e.d_2() {
                @Override
                public void a(c.f.c.a.a.e.c_2 uploader) throws IOException {
                    int percentage = 0;
                    switch (uploader.a.ordinal()) {
                        case 3: // media upload in progress
                            try {
                                // A zero-length source yields no progress callback, which keeps
                                // the length check below from failing.
                                if (mediaContent.getLength() == 0) {
                                    return;
                                }
                                c.f.b.d.a_2.b(uploader.d(), "Cannot call getProgress() if the specified AbstractInputStreamContent has no content length. Use  getNumBytesUploaded() to denote progress instead.");
                                // Guards the division. For example, 1,048,576 bytes sent of
                                // 4,194,304 reports 25.
                                if (uploader.c() == 0) {
                                    percentage = (int) (0.0 * 100);
                                } else {
                                    double uploadedBytes = uploader.n;
                                    double totalBytes = uploader.c();
                                    percentage = (int) ((uploadedBytes / totalBytes) * 100);
                                }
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
            };

            c.f.c.b.a.c.b_2 result = (c.f.c.b.a.c.b_2) request.g();

        } catch (Exception e) {
            errorToReturn = getErrorFromException(e);
        }

        return errorToReturn;
    }

    @Override
    public void deleteTrackFromCloud(String path) {
        try {
            // A cached list from an earlier call is reused. Errors are only logged, so a failed
            // delete is silent.
            if (fileList == null) {
                if (appFolderId == null)
                    getBackupDirectory(false);

                if (appFolderId == null)
                    return;

                fileList = populateFileList(appFolderId);
            }

            String filename = new File(path).getName();
            String folderName = getParentFromFile(path);

            String fileId = findFileInBackupFileList(fileList, folderName, filename);

            if (fileId != null) {
                //remove file
                driveService.new c_2().b(fileId).g();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> getBackedUpList() {
        try {
            fileList = null;
            if (appFolderId == null)
                getBackupDirectory(false);

            if (appFolderId == null)
                return null;

            fileList = populateFileList(appFolderId);

            if (fileList == null)
                return null;

            ArrayList<String> backedUpList = new ArrayList<>();
            String tempPath = null;
            for (c.f.c.b.a.c.b_2 file : fileList) {
                // The preferences file is not a track and is excluded.
                if (file.l().equals("invenioPreferences"))
                    continue;

                Map<String, String> properties = file.i();
                if (properties != null)
                    tempPath = getPathForTempFile(properties.get("folder"));

                if (tempPath == null)
                    tempPath = getDefaultPathForTempFile();

                // Paths are reported relative to the public Music directory by removing that
                // prefix.
                tempPath = tempPath.replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), "");

                backedUpList.add(tempPath + file.l());
            }

            return backedUpList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void finishBackup() {

        try {
            fileList = null;
            if (appFolderId == null)
                getBackupDirectory(false);

            if (appFolderId == null)
                return;

            fileList = populateFileList(appFolderId);

            if (fileList != null) {
                c.f.c.a.a.b.a_2 batch = driveService.a();
                boolean needToBatch = false;
                // The preferences and appInfo files are never deleted here, whatever their
                // version.
                for (c.f.c.b.a.c.b_2 file : fileList) {
                    if (file.l().equals("invenioPreferences"))
                        continue;
                    if (file.l().equals("appInfo"))
                        continue;

                    boolean isOldFile = true;
                    Map<String, String> properties = file.i();
                    if (properties != null) {
                        String backupVersion = properties.get("backupVersion");
                        try {
                            // A file is kept only when its backupVersion parses as a number at
                            // least the current one. For example, with a current version of "5", a
                            // file tagged "4" is deleted and one tagged "5" is kept. Files with no
                            // properties, an empty tag or an unparsable tag stay marked old and
                            // are deleted.
                            if (backupVersion != null && !TextUtils.isEmpty(backupVersion) && (Long.parseLong(backupVersion) >= Long.parseLong(AuthPrefs.instance.getBackupVersion()))) {
                                isOldFile = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (isOldFile) {
                        c.f.c.a.a.f.b_2 requestDelete = driveService.new c_2().b(file.j());
                        c.f.c.a.a.b.d.a_2<Void> callback = new c.f.c.a.a.b.d.a_2<Void>() {
                        };

                        // Delete requests go into the batch only when i_3 is null, as the message
                        // states. Their headers and response class are captured now, and nothing
                        // is sent until batch.a().
                        c.f.b.d.a_2.b(requestDelete.i_3 == null, "Batching media requests is not supported");
                        o headers = requestDelete.e(false);
                        Class responseClass = requestDelete.h;
                        Objects.requireNonNull(responseClass);
                        batch.c_4.add(new c.f.c.a.a.b.a_2.b_2(callback, responseClass, c.f.c.a.a.d.b_2.class, headers));

                        needToBatch = true;
                    }
                }
                // An empty batch is never executed.
                if (needToBatch)
                    batch.a();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when listing or deleting failed, because those exceptions are caught above.
        super.finishBackup();
    }

    @Override
    public BackupResult restoreData() {
        BackupResult errorToReturn = null;
        try {
            fileList = null;
            if (appFolderId == null)
                getBackupDirectory(false);

            // Both a missing folder and a missing list report "NTR" with no retry.
            if (appFolderId == null)
                return new BackupResult("NTR", R.string._ghrotsotene_nroti, false, false);

            fileList = populateFileList(appFolderId);
            int count = 0;
            String backupPath = null;
            MusicDatabase db = MusicDatabase.getInstance(App.context);
            if (fileList == null)
                return new BackupResult("NTR", R.string._ghrotsotene_nroti, false, false);

            List<String> ids = new ArrayList<>();
            for (c.f.c.b.a.c.b_2 file : fileList) {
                ids.add(file.j());
            }

            List<String> cachedIds = getCachedRestoreData(ids);

            for (c.f.c.b.a.c.b_2 file : fileList) {
                if (file.l().equals("appInfo"))
                    continue;

                // Preferences are applied directly from the stream and their cache entry is
                // dropped. They count toward count but report no progress.
                if (file.l().equals("invenioPreferences")) {
                    InputStream prefsStream = driveService.new c_2().c(file.j()).q().b();
                    parsePreferences(prefsStream);
                    db.removeCacheEntry(file.j());
                    count++;
                    continue;
                }

                Map<String, String> properties = file.i();
                if (properties != null)
                    backupPath = getPathForTempFile(properties.get("folder"));

                if (backupPath == null)
                    backupPath = getDefaultPathForTempFile();

                File fileToCheck = new File(backupPath, file.l());

                // A file that already exists locally, and whose id is not in the cached restore
                // data, is not downloaded again. It still counts toward progress. For example, 3
                // of 12 gives 25 and the text "3/12".
                if (!cachedIds.contains(file.j()) && fileToCheck.exists()) {
                    count++;
                    listener.onRestoreProgress(100, (int) (((float) count / (float) fileList.size()) * 100), count + File.separator + fileList.size());
                    continue;
                }

                // Downloads go to a file named by the current time in milliseconds, inside the
                // backup path.
                File temp = new File(backupPath, String.valueOf(System.currentTimeMillis()));
                temp.createNewFile();
                OutputStream fos = new FileOutputStream(temp);

                try {
                    c.f.c.b.a.a_2.c_2.c_3 downloadRequest = driveService.new c_2().c(file.j());

                    count++;

                    c.f.c.a.a.e.a_2 downloader = downloadRequest.j;
                    downloader.b = new c.f.c.a.a.e.b_2() {
                        @Override
                        public void a(c.f.c.a.a.e.a_2 progressDownloader) throws IOException {
                        }
                    };

                    // Downloads are fetched in 32 MiB chunks (33554432 bytes).
                    downloader.c_4 = 32 * 1024 * 1024;

                    downloadRequest.r(fos);
                } catch (Exception e) {
                    // The first failed download deletes its partial file and stops the whole
                    // restore. Earlier downloads are kept.
                    errorToReturn = getErrorFromException(e);
                    if (temp != null)
                        temp.delete();
                }

                if (errorToReturn != null)
                    break;

            }

        } catch (Exception e) {
            errorToReturn = getErrorFromException(e);
        }

        return errorToReturn;
    }

    @Override
    public void saveAppInfoFile(int totalBackedUp) {
        // The total is updated even if the upload below fails.
        this.totalFilesCount = totalBackedUp;
        try {
            if (appFolderId == null)
                getBackupDirectory(true);

            String cacheDir = App.context.getCacheDir().getPath();
            File infoFile = new File(cacheDir, "appInfo");
            if (!infoFile.exists())
                infoFile.createNewFile();
            FileWriter writer = new FileWriter(infoFile);
            // The date is written as plain millisecond text. getLastBackedUpInfo reads it back
            // with Long.parseLong on the first line.
            lastBackupDate = System.currentTimeMillis();
            writer.write(String.valueOf(lastBackupDate));
            writer.flush();
            writer.close();

            e_2 mediaContent = new e_2("text/plain", infoFile);
            c.f.c.a.a.f.b_2 request = null;

            c.f.c.b.a.c.b_2 fileMetadata = new c.f.c.b.a.c.b_2();
            fileMetadata.o("appInfo");

            fileMetadata.n("text/plain");

            String fileId = null;

            c.f.c.b.a.a_2.c_2.d_2 reqFile = driveService.new c_2().d();
            reqFile.r("'" + appFolderId + IN_PARENTS + " and mimeType='text/plain' and trashed = false and name='appInfo'");

            c.f.c.b.a.c.c_2 result = (c.f.c.b.a.c.c_2) reqFile.g();
            List<c.f.c.b.a.c.b_2> files = result.i();

            // The loop always takes the first result of the query, which already restricts to
            // appInfo in this folder.
            for (c.f.c.b.a.c.b_2 f : files) {
                if (infoFile.getName().equals("appInfo")) {
                    fileId = f.j();
                    break;
                }
            }

            if (fileId != null) {
                request = driveService.new c_2().e(fileId, fileMetadata, mediaContent);
            } else {
                request = driveService.new c_2().a(fileMetadata, mediaContent);
                fileMetadata.p(Collections.singletonList(appFolderId));
            }

            c.f.c.a.a.e.c_2 uploader = request.i_3;

            uploader.k = true;
            request.g();

        } catch (Exception e) {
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

    private String findPrefsInBackupFileList(List<c.f.c.b.a.c.b_2> fileList) {
        if (fileList == null)
            return null;

        for (c.f.c.b.a.c.b_2 f : fileList) {
            if (f.l().equals("invenioPreferences"))
                return f.j();
        }

        return null;
    }

    private String findFileInBackupFileList(List<c.f.c.b.a.c.b_2> fileList, String folderName, String filename) {
        if (fileList == null)
            return null;

        for (c.f.c.b.a.c.b_2 f : fileList) {
            if (f.l().equals("invenioPreferences") || f.l().equals("appInfo"))
                continue;
            try {
                if (sameFile((String) f.i().get("folder"), f.l(), folderName, filename))
                    return f.j();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private BackupResult getErrorFromException(Exception e) {
        e.printStackTrace();
        BackupResult errorToReturn;

        // Connection-level failures are reported as "BIC" and marked retryable.
        if ((e instanceof SSLException) || (e instanceof SocketTimeoutException) || (e instanceof UnknownHostException) || (e instanceof ConnectException)) {
            int errorMessageId = R.string.nooonecn_cnti;
            errorToReturn = new BackupResult("BIC", errorMessageId, true, false);
        } else if (e instanceof FileNotFoundException) {
            // A missing local file uses its cause's text as the code and is not retried.
            errorToReturn = new BackupResult(String.valueOf(e.getCause()), e.getMessage(), false, false);
        } else {
            // The Google API error JSON follows the first line of the message
            int errorMessageId = R.string.neuikuarftcar_bihnodc_pcs_lo_r;
            boolean retry = false;
            try {
                // The API error JSON is expected after the first newline of the message. With no
                // newline, indexOf gives -1 and substring throws; a null message throws too. Both
                // land in the catch below, which keeps the generic message and never retries.
                String jsonError = e.getMessage().substring(e.getMessage().indexOf("\n"));
                JSONObject error = new JSONObject(jsonError);
                String errorMessage = error.getString(JSON_MESSAGE);
                JSONObject errorDetailsObject = error.getJSONArray(JSON_ERROR).getJSONObject(0);
                String errorType = errorDetailsObject.getString(JSON_REASON);

                // Only backend and rate-limit reasons are marked for retry. A storage quota reason
                // swaps in its own message but stays non-retryable. Any other reason keeps the
                // generic message.
                switch (errorType) {
                    case STORAGE_QUOTA_EXCEPTION:
                        errorMessageId = R.string.orreogce_upnt_rech_sl_daunoo;
                        break;
                    case BACKEND_ERROR:
                    case RATE_LIMIT_ERROR:
                    case USER_RATE_LIMIT_ERROR:
                        retry = true;
                }

                errorToReturn = new BackupResult(errorType, errorMessageId, retry, true);
            } catch (Exception jsonException) {
                e.printStackTrace();
                errorToReturn = new BackupResult(e.getMessage(), errorMessageId, false, true);
            }
        }

        return errorToReturn;
    }

    @Override
    public long getFreeSpace() {
        // Returns -1 when the quota cannot be read; otherwise the limit minus usage.
        long freeSpace = -1;
        try {
            c.f.c.b.a.a_2.a_3 about = driveService.new a_3();
            c.f.c.b.a.a_2.a_3.a_4 request = about.new a_4();
            request.p(FIELD_STORAGE_QUOTA);

            c.f.c.b.a.c.a_2.a_3 storageQuota = request.g().i();
            long limitInBytes = storageQuota.i();
            long usageInBytes = storageQuota.j();

            freeSpace = limitInBytes - usageInBytes;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return freeSpace;
    }

}
