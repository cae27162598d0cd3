package app.dropbox.backup;

import com.dropbox.core.android.Auth;
import com.zz.invenio.carmen.R;

/**
 * Starts Dropbox's own sign-in screen; the backup screen hands its result to
 * {@link DropboxBackup#handleSignInResult()} when it comes back to the front.
 */
public class SignInTask implements Runnable
{
    private final DropboxBackup backup;

    public SignInTask(final DropboxBackup backup) {
        this.backup = backup;
    }

    @Override
    public void run() {
        if (this.backup.listener.activity != null) {
            this.backup.showCredentialsError = true;
            Auth.startOAuth2Authentication(this.backup.listener.activity, this.backup.listener.activity.getString(R.string.dropbox_app_key));
        }
    }
}
