/*
 * Searches the provider that CaptchaHandlerRegistry marks current, then lets the user download
 * results or stop their downloads. search runs the provider's startQuery and parseResponse on a
 * background thread. show then runs on the UI thread and replaces or extends results, which backs
 * the adapter directly. A tap goes to download: a pending item is stopped through DownloadService;
 * otherwise LoaderManager resolves its link and DownloadService.download starts it. The activity
 * registers with DownloadService.listeners in onCreate and leaves in onDestroy; onProgress stores
 * each percentage by item id for describe.
 */
package app.net.fetch;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.invenio.carmen.R;

import java.util.HashMap;
import java.util.Locale;

import app.locale.CaptchaRequest;
import app.media.crawl.LoaderManager;
import app.media.download.DownloadListener;
import app.media.download.DownloadService;
import app.music.db.ItemList;
import app.player.model.FeedItem;
import app.player.ui.model.ItemRegistry;
import f.a.a.a.a.a.u.captcha.CaptchaHandlerRegistry;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * Searches the current online provider and downloads a tapped result: its link is resolved by
 * LoaderManager and the download runs in DownloadService. A tap on a result being downloaded
 * stops it.
 */
public class OnlineSearchActivity extends BaseActivity implements DownloadListener
{
    /** The kind of list a search asks the provider for. */
    public static final int SEARCH_INDEX = 3;
    public final LoaderManager loaders = new LoaderManager();
    public final ItemList<FeedItem> results = new ItemList<>();
    /** The percentage of each download, by its id. */
    public final HashMap<Long, Integer> progress = new HashMap<>();
    public ArrayAdapter<FeedItem> adapter;
    private View more;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.online_search);
        this.more = this.findViewById(R.id.search_more);
        // The adapter wraps results itself, so changing results and then calling
        // notifyDataSetChanged is what refreshes the rows.
        this.adapter = new ArrayAdapter<FeedItem>(this, R.layout.simple_list_item_2, this.results) {
            @Override
            public View getView(final int position, final View convertView, final android.view.ViewGroup parent) {
                final TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(describe(this.getItem(position), progress.get(this.getItem(position).id)));
                return row;
            }
        };
        final ListView list = this.findViewById(R.id.search_results);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener((parent, view, position, id) -> this.download(this.results.get(position)));
        final EditText query = this.findViewById(R.id.search_query);
        query.setOnEditorActionListener((view, action, event) -> {
            this.search(query.getText().toString());
            return true;
        });
        // More asks with a null query, which the provider reads as the next page of the last
        // search. show then appends to the list instead of clearing it.
        this.more.setOnClickListener(view -> this.search(null));
        DownloadService.listeners.add(this);
    }

    static String describe(final FeedItem item, final Integer percent) {
        // Duration in milliseconds shown as m:ss: 215900 gives 215900/60000 = 3 and 215 % 60 = 35,
        // so "3:35".
        String text = item.title + "\n" + item.subtitle + "  " + String.format(Locale.US, "%d:%02d", item.duration / 60000, item.duration / 1000 % 60);
        if (ItemRegistry.getInstance().isPending(item)) {
            // percent is null until the first progress report for this id, so the row reads "null
            // %" until then.
            text += "  \u2193 " + percent + " %";
        }
        if (item.errorMessage != null) {
            text += "  " + item.errorMessage;
        }
        return text;
    }

    /** Asks for the query's results, or with null for the next page. */
    public void search(final String query) {
        final BaseSettings provider = CaptchaHandlerRegistry.getInstance().getCurrentHandler();
        new Thread(() -> {
            ItemList<FeedItem> found;
            // Cleared before the request, so a message left by an earlier search is not toasted
            // again.
            provider.result = null;
            try {
                provider.startQuery(query, SEARCH_INDEX);
                found = provider.parseResponse(new CaptchaRequest());
            }
            catch (final Exception e) {
                found = new ItemList<>();
            }
            final ItemList<FeedItem> page = found;
            this.runOnUiThread(() -> this.show(query, page, provider.result));
        }, "search").start();
    }

    private void show(final String query, final ItemList<FeedItem> page, final String message) {
        if (query != null) {
            this.results.clear();
        }
        this.results.addAll(page);
        this.adapter.notifyDataSetChanged();
        // An empty page hides the more button, so paging ends after a page that brought nothing.
        this.more.setVisibility(page.isEmpty() ? View.GONE : View.VISIBLE);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /** Resolves the item's link and downloads it; a download under way is stopped. */
    public void download(final FeedItem item) {
        if (ItemRegistry.getInstance().isPending(item)) {
            DownloadService.stop(item);
            return;
        }
        this.loaders.resolve(item, (resolved, error) -> {
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            else {
                DownloadService.download(this, resolved);
            }
        });
    }

    @Override
    public void onProgress(final FeedItem item, final int percent) {
        // Keyed by item id, so describe picks up the newest percentage when the adapter redraws
        // the row.
        this.progress.put(item.id, percent);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Pending link resolutions are cancelled and the listener is removed, so no callback
        // reaches this activity after it is destroyed.
        this.loaders.cancel();
        DownloadService.listeners.remove(this);
        super.onDestroy();
    }
}
