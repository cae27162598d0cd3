package zby.gpekq.hc.atthrcp.kfjn.ejn.ui;

import android.view.View;
import android.widget.ListView;

import app.explorer.browser.BrowserBase;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * The file browser's screen: its list, its multi-select panel and the browser behind them.
 */
public class BrowserActivity extends BaseActivity
{
    public BrowserBase browser;
    public ListView listView;
    public View multiSelectPanel;
    public boolean paused;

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

    /** Leaves multi-select: the panel goes and the selection is dropped. */
    public void closeMultiSelect() {
        this.multiSelectPanel.setVisibility(View.GONE);
        this.browser.multiSelectMode = false;
        this.browser.selectedItems.clear();
        this.browser.adapter.notifyDataSetChanged();
    }

    /** Files changed on disk: the folder is listed again. */
    public void onFilesChanged() {
        this.browser.refreshList();
    }
}
