/*
 * Runs the backup screen. onCreate takes the provider and earlier picks from the shared
 * BackupConfig and registers itself there. It builds a four-page picker filtered by the search box
 * and starts a quiet sign-in when the user signed in before. Clicks switch provider, sign in, back
 * up, restore, list files or log out, and calls that may block run on new threads. The public show
 * and finished methods refresh the status, the progress bar and the pages.
 */
package player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.zz.invenio.carmen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import app.dropbox.backup.BackupConfig;
import app.dropbox.backup.CloudBackupBase;
import app.dropbox.backup.DropboxBackup;
import app.music.db.ItemList;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;
import app.player.util.Toaster;
import app.ui.select.ListPage;
import app.ui.select.SelectableItem;
import app.ui.select.SelectionPanel;
import app.ui.select.TabPagerAdapter;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.octya.wrcnx.GoogleDrive;

/**
 * The backup screen: the track picker (folders, albums, artists and tracks) beside the cloud
 * provider (Dropbox or Google Drive, switched by its icon) with its sign-in, backup, restore, list
 * of backed-up files and log-out.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Tracks the user has ticked, seeded from the saved picks; a backup sends exactly these.
     */
    public final ItemList<Track> selectedTracks = new ItemList<>();
    /** Words whose tracks the picker highlights; null for none. */
    public Collection<String> searchTerms;
    public ViewGroup panelContainer;
    public SelectionPanel selectionPanel;
    public View selectionControls;
    /**
     * The shared backup settings, which also hold the current provider so that it outlives this
     * screen.
     */
    public final BackupConfig config = BackupConfig.backupManager;
    public CloudBackupBase backup;
    public ViewPager pager;
    public TabPagerAdapter pages;
    private TextView status;
    private TextView selectionCount;
    private ProgressBar progressBar;
    /** Set while the provider's own sign-in screen is open. */
    private boolean signingIn;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.backup_screen);
        // Registers the screen in the shared config; onDestroy undoes this only if no newer screen
        // has taken its place.
        this.config.activity = this;
        // Dropbox is the provider the first time; after that, the choice kept in the config is
        // reused.
        if (this.config.backup == null) {
            this.config.backup = new DropboxBackup(this.config);
        }
        this.backup = this.config.backup;
        this.selectedTracks.addAll(this.config.tracks);
        this.panelContainer = this.findViewById(R.id.panel_container);
        this.selectionControls = this.findViewById(R.id.selection_controls);
        this.selectionCount = this.findViewById(R.id.selection_count);
        this.status = this.findViewById(R.id.backup_status);
        this.progressBar = this.findViewById(R.id.backup_progress);
        ((ImageView)this.findViewById(R.id.backup_provider_icon)).setImageResource(this.backup.getIconDrawableId());
        // All six buttons go to onClick, which tells them apart by id.
        for (final int id : new int[]{R.id.backup_provider_icon, R.id.backup_sign_in, R.id.backup_now, R.id.backup_restore, R.id.backup_list, R.id.backup_log_out}) {
            this.findViewById(id).setOnClickListener(this);
        }
        this.pager = this.findViewById(R.id.backup_pager);
        // There are four pages, and a page's position is also the kind that reloadPage gives its
        // adapter.
        this.pages = new TabPagerAdapter(this, 4);
        this.pager.setAdapter(this.pages);
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                PlayerActivity.this.reloadPage(position);
            }
        });
        ((TextView)this.findViewById(R.id.backup_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable text) {
                final String query = text.toString().trim();
                // The query is split on whitespace, so "  rock  live " gives rock and live; a
                // blank box gives null, so nothing is highlighted.
                PlayerActivity.this.searchTerms = query.isEmpty() ? null : Arrays.asList(query.split("\\s+"));
                PlayerActivity.this.reloadPage(PlayerActivity.this.pager.getCurrentItem());
            }
        });
        this.showState();
        this.signInSilently();
    }

    private void signInSilently() {
        // A provider is retried, off the UI thread, only if it was signed in before and is not
        // fully signed in now.
        if (this.backup.isSignInBefore() && !this.backup.isSignInFully()) {
            new Thread(this.backup::silentSignIn).start();
        }
    }

    /** Google Drive's sign-in screen answers here. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only Google Drive's request code is handled here; other results are left to the base
        // class.
        if (requestCode == GoogleDrive.REQUEST_CODE_SIGN_IN) {
            // The flag must be cleared here because onActivityResult runs before onResume, which
            // would otherwise handle the same sign-in a second time.
            this.signingIn = false;
            this.backup.handleSignInResult(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A provider whose sign-in does not answer through onActivityResult has its result picked
        // up here when the user comes back.
        if (this.signingIn) {
            this.signingIn = false;
            new Thread(this.backup::handleSignInResult).start();
        }
    }

    @Override
    public void onDestroy() {
        // The screen unhooks only itself, so a newer backup screen that is already registered
        // stays in place.
        if (this.config.activity == this) {
            this.config.activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.backup_provider_icon) {
            // The icon switches between the providers.
            this.config.backup = this.backup instanceof GoogleDrive ? new DropboxBackup(this.config) : new GoogleDrive(this, this.config);
            // The config's provider is replaced too, then the status and a quiet sign-in follow
            // for the new one.
            this.backup = this.config.backup;
            ((ImageView)view).setImageResource(this.backup.getIconDrawableId());
            this.showState();
            this.signInSilently();
        }
        else if (id == R.id.backup_sign_in || (id == R.id.backup_now || id == R.id.backup_restore) && !this.backup.isSignInFully()) {
            // Backing up or restoring needs a signed-in provider first.
            this.signingIn = true;
            // Reached for the sign-in button, or for backup or restore while not fully signed in,
            // since && binds tighter than ||; the flag lets onResume handle the result.
            this.backup.signIn();
        }
        else if (id == R.id.backup_now) {
            // Each picked track must be a BackupTrack, as the cast assumes.
            final ItemList<BackupTrack> picked = new ItemList<>();
            for (final Track track : this.selectedTracks) {
                picked.add((BackupTrack)track);
            }
            this.config.backUp(picked);
        }
        else if (id == R.id.backup_restore) {
            this.config.restore();
        }
        else if (id == R.id.backup_list) {
            // Fetches the file list and the free space off the UI thread, then shows the dialog
            // back on it.
            new Thread(() -> {
                final ArrayList<String> files = this.backup.getBackedUpList();
                this.config.freeSpace = this.backup.getFreeSpace();
                this.runOnUiThread(() -> this.showFiles(files));
            }).start();
        }
        else if (id == R.id.backup_log_out) {
            new Thread(this.backup::logOut).start();
        }
    }

    /** The provider, and once signed in the account, the last backup and the free space. */
    public void showState() {
        String text = this.getLocalizedString(this.backup.getNameStringId());
        if (this.backup.isSignInFully()) {
            // A last-backup time of zero or less shows as "-".
            final String date = this.backup.lastBackupDate > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", this.backup.lastBackupDate).toString() : "-";
            // The account, date, file count and formatted free space fill the backup_state format
            // in that order.
            text += " " + this.getString(R.string.backup_state, this.backup.email, date, this.backup.totalFilesCount, Formatter.formatFileSize(this, this.config.freeSpace));
        }
        this.status.setText(text);
    }

    public void showMessage(final String message) {
        // A null or empty message shows no toast, but the status is always refreshed.
        if (message != null && !message.isEmpty()) {
            Toaster.make(this, message, 1).show();
        }
        this.showState();
    }

    public void showProgress(final int percent, final String countText) {
        this.progressBar.setProgress(percent);
        if (countText != null) {
            this.selectionCount.setText(countText);
        }
    }

    public void onBackupFinished(final CloudBackupBase.BackupResult result) {
        // A null result means success and shows the done text; otherwise the result's own message
        // is shown.
        this.showMessage(result == null ? this.getLocalizedString(R.string.backup_done) : result.message);
    }

    public void onRestoreFinished(final CloudBackupBase.BackupResult result) {
        this.showMessage(result == null ? this.getLocalizedString(R.string.restore_done) : result.message);
        this.reloadPage(this.pager.getCurrentItem());
    }

    private void showFiles(final ArrayList<String> files) {
        this.showState();
        new AlertDialog.Builder(this).setTitle(R.string.backup_list)
                .setItems(files == null ? new String[0] : files.toArray(new String[0]), null).show();
    }

    public void onSelectionChanged(final boolean changed, final SelectableItem item) {
        // Both arguments are ignored, and the count always comes from selectedTracks.
        this.selectionCount.setText(this.getString(R.string.backup_selected, this.selectedTracks.size()));
    }

    /** Rebuilds a page from the selection, so that picks made on other pages show. */
    public void reloadPage(final int position) {
        final ListPage page = this.pages.pages[position];
        // A page that is not created yet, or has no adapter, is skipped.
        if (page != null && page.adapter != null) {
            page.adapter.setKind(position);
            page.adapter.notifyDataSetChanged();
        }
    }

    public void closePanel() {
        // Clears the panel, then refreshes the count and the visible page so they match the
        // selection.
        this.panelContainer.removeAllViews();
        this.panelContainer.setVisibility(View.GONE);
        this.selectionPanel = null;
        this.onSelectionChanged(true, null);
        this.reloadPage(this.pager.getCurrentItem());
    }
}
