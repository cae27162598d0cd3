/*
 * Builds the file browser's screen from the file_browser layout and hands its views to a
 * FileActions browser. That browser then serves as the list's adapter and click handlers, and as
 * the one click listener for the button row and the multi-select panel. The action label asks the
 * browser for a result intent and, when it gets one, returns it with RESULT_OK and closes the
 * screen. The current path is saved under "location", and the paused flag follows whether the
 * screen is between onResume and onPause.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import app.explorer.browser.BrowserBase;
import app.explorer.browser.FileOperator;
import app.fileexplorer.action.FileActions;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * The file browser's screen: its buttons, its list, its multi-select panel and the browser behind
 * them. Opened with "purp" 2 or 3 it chooses a folder for its caller, through its action label.
 */
public class BrowserActivity extends BaseActivity
{
    /** The request for access to the removable storage's folder tree. */
    public static final int STORAGE_ACCESS_REQUEST = 42;
    public BrowserBase browser;
    public ListView listView;
    public View multiSelectPanel;
    public TextView actionLabel;
    public boolean paused;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.file_browser);
        this.listView = this.findViewById(R.id.listView);
        this.multiSelectPanel = this.findViewById(R.id.multi_select_panel);
        this.actionLabel = this.findViewById(R.id.action_label);
        // The browser gets the saved state at construction, but its label, toolbar and search
        // views are only set on it in the lines right after.
        this.browser = new FileActions(savedInstanceState, this);
        this.browser.pathLabel = this.findViewById(R.id.path_label);
        this.browser.toolbar = this.findViewById(R.id.paste_bar);
        this.browser.searchContainer = this.findViewById(R.id.search_container);
        this.listView.setAdapter(this.browser.adapter);
        this.listView.setOnItemClickListener(this.browser.itemClickListener);
        this.listView.setOnItemLongClickListener(this.browser.itemLongClickListener);
        this.listView.setSelection(this.browser.scrollPosition);
        this.browser.pathLabel.setText(this.browser.currentPath());
        // Every direct child of both button groups sends its clicks to the same browser listener.
        // Views nested inside a child get no listener from this loop.
        for (final ViewGroup buttons : new ViewGroup[]{this.findViewById(R.id.browser_buttons), (ViewGroup)this.multiSelectPanel}) {
            for (int i = 0; i < buttons.getChildCount(); i++) {
                buttons.getChildAt(i).setOnClickListener(this.browser);
            }
        }
        // The cast needs the paste_bar view in the layout to be a FileOperator; otherwise this
        // click throws ClassCastException.
        this.findViewById(R.id.paste_button).setOnClickListener(v -> ((FileOperator)this.browser.toolbar).paste());
        this.actionLabel.setOnClickListener(v -> {
            final Intent result = this.browser.createIntent(this.actionLabel);
            // A null intent means nothing has been chosen yet, so the screen stays open.
            if (result != null) {
                this.setResult(RESULT_OK, result);
                this.finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("location", this.browser.currentPath());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    /** Asks for the removable storage's folder tree. */
    public void requestStorageAccess() {
        this.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), STORAGE_ACCESS_REQUEST);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STORAGE_ACCESS_REQUEST && resultCode == RESULT_OK && data != null) {
            // Taking the read and write grants as persistable keeps the chosen folder tree usable
            // after a restart. A cancelled pick, or one with no data, changes nothing.
            this.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /** Leaves multi-select: the panel goes and the selection is dropped. */
    public void closeMultiSelect() {
        this.multiSelectPanel.setVisibility(View.GONE);
        this.browser.multiSelectMode = false;
        this.browser.selectedItems.clear();
        // The adapter is told last, so the list redraws against the hidden panel and the emptied
        // selection.
        this.browser.adapter.notifyDataSetChanged();
    }

    /** Files changed on disk: the folder is listed again. */
    public void onFilesChanged() {
        this.browser.refreshList();
    }
}
