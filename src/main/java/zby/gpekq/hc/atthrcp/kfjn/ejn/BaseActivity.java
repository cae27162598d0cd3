package zby.gpekq.hc.atthrcp.kfjn.ejn;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zz.invenio.carmen.R;

import app.music.db.DetailsFragment;
import app.player.dialog.AlertDialogBuilder;

/**
 * Base of every screen: holds the app object, tells it which screen is in the foreground, and
 * shows the screen's dialogs and progress.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    public App app = App.instance;
    /** The screen's short name. */
    public String screenName;
    /** Set by onCreate when the screen must close; subclasses then skip their own setup. */
    public boolean finished;
    public AlertDialogBuilder dialog;
    public AlertDialog progress;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.app.activity = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.app.activity == this) {
            this.app.activity = null;
        }
    }

    public String getLocalizedString(final int resId) {
        return this.getString(resId);
    }

    public void showDialog(final AlertDialogBuilder builder) {
        this.dialog = builder;
        builder.show();
    }

    public void closeDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    public void showProgress() {
        this.progress = new AlertDialog.Builder(this).setView(new ProgressBar(this)).setCancelable(false).show();
    }

    public void showProgress(final String message) {
        this.progress = new AlertDialog.Builder(this).setMessage(message).setView(new ProgressBar(this)).setCancelable(false).show();
    }

    /** Work that has just begun. */
    public void startLoading() {
        this.showProgress();
    }

    /** Whether the file the screen was opened on (the "path" extra) can be read, and written if asked. */
    public boolean checkFile(final boolean writable) {
        final String path = this.getIntent().getStringExtra("path");
        return path != null && new java.io.File(path).canRead() && (!writable || new java.io.File(path).canWrite());
    }

    /** The screen shows only a message: there is no file to work on. */
    public void showNoFile() {
        this.showMessage(R.string.no_file);
    }

    /** The screen shows only a message: the file can't be read. */
    public void showUnreadable() {
        this.showMessage(R.string.unreadable_file);
    }

    private void showMessage(final int resId) {
        final TextView message = new TextView(this);
        message.setPadding(48, 48, 48, 48);
        message.setText(this.getLocalizedString(resId));
        this.setContentView(message);
    }

    /** Lets the user choose the folders files are saved in; the audio editor does. */
    public void openFolderSettings() {
    }

    /** An action chosen for the screen; 3 saves. */
    public void onActionSelected(final int actionCode) {
    }

    /** May be called from any thread. */
    public void hideProgress() {
        this.runOnUiThread(() -> {
            if (this.progress != null) {
                this.progress.dismiss();
                this.progress = null;
            }
        });
    }

    /** The screen's short name. */
    public String getScreenTag() {
        return this.screenName;
    }

    /** While work is under way (its progress shows), the screen is not left. */
    public boolean isEditingLocked() {
        return this.progress != null;
    }

    /** Whether something on the screen used up the back press. */
    public boolean consumeBack() {
        return false;
    }

    /** An action the licence does not cover was refused. */
    public void showUpgradePrompt() {
        final AlertDialogBuilder prompt = new AlertDialogBuilder(this);
        prompt.setMessage(this.getLocalizedString(R.string.upgrade_message));
        prompt.setPositiveButton(this.getString(android.R.string.ok), null);
        this.showDialog(prompt);
    }

    public void show(final DetailsFragment details) {
        details.show(this.getSupportFragmentManager(), "details");
    }

    public void finishWithRedirect(final long entityId, final int redirectCode) {
        this.finish();
    }

    /** Shown items changed; screens with lists redraw them. */
    public void refreshItems() {
    }

    public void onPermissionDenied(final int requestCode) {
    }

    public void onPermissionGranted(final int requestCode) {
    }

    /** The system's write-settings screen (request 234) answers with whether the app may now write them. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 234) {
            if (android.provider.Settings.System.canWrite(this)) {
                this.onPermissionGranted(requestCode);
            }
            else {
                this.onPermissionDenied(requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (results.length > 0 && results[0] == 0) {
            this.onPermissionGranted(requestCode);
        }
        else {
            this.onPermissionDenied(requestCode);
        }
    }
}
