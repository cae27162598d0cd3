/*
 * Searches by file name: collectPaths walks a directory tree into a list, each edit of the query
 * field queues a QueryJob on jobQueue, and the job filters the inherited results and hands the
 * matches to searchRow on the UI thread. searchRow shows each match with the query highlighted and
 * its parent folder as the label. reset clears searchRow, so later jobs skip the update.
 */
package app.fileexplorer.action;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import app.explorer.browser.ItemAdapter;
import app.explorer.browser.SearchWorker;
import app.music.db.FileUtils;
import helper.SqlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

/** Quick search over the paths of local files. */
public class SearchableFileList extends SearchWorker<String> {

    /**
     * Null until it is set and again after reset; queued jobs check it before updating.
     */
    public SearchableFileList.SearchResultRow searchRow;

    public SearchableFileList(BrowserActivity host, ViewGroup container) {
        super(host, container);
        // Each change of the query lists the collected paths whose name holds it.
        ((EditText)this.root.findViewById(R.id.search_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While jobQueue is null, edits queue nothing.
                if (jobQueue != null) {
                    jobQueue.offer(new QueryJob(s.toString()));
                }
            }
        });
    }

    /** Lists the collected paths whose name holds the query, after the paths are collected. */
    public class QueryJob extends Job {
        private final String query;

        public QueryJob(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            final ArrayList<String> matches = new ArrayList<>();
            // An empty query matches nothing, so clearing the field empties the list.
            for (String path : results) {
                // Only the last name segment is compared, in lower case: the query "MP3" matches
                // "/x/song.mp3", but "x" alone does not match folder names along that path.
                if (!query.isEmpty() && FileUtils.getFileName(path, null).toLowerCase().contains(query.toLowerCase())) {
                    matches.add(path);
                }
            }
            // The adapter is updated on the UI thread, and searchRow is checked there because
            // reset may have cleared it in the meantime.
            activity.runOnUiThread(() -> {
                if (searchRow != null) {
                    searchRow.query = query;
                    searchRow.items = matches;
                    searchRow.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void reset() {
        this.searchRow = null;
    }

    /** Recursively collects all paths below the given directory until the search is cancelled. */
    public void collectPaths(String dir, ArrayList<String> collection) {
        // Checked on every directory visit, so a cancel stops the walk when it next enters a
        // directory.
        if(cancelled) return;
        File[] list = (new File(dir)).listFiles();
        // listFiles gives null for paths that are not directories or cannot be read.
        if(list == null)
            return;
        for(File f : list) {
            // Each folder is added before its contents, so parents come before their children in
            // the list.
            collection.add(f.getAbsolutePath());
            if(f.isDirectory()) {
                collectPaths(f.getPath(), collection);
            }
        }
    }

    public class SearchResultRow extends BrowserAdapter {

        public String query;

        public SearchResultRow(BrowserActivity activity) {
            super(activity, R.layout.fileexplorer_search_tablerow);
        }

        /** Highlight all occurrences of the query and display among other search results. */
        @Override
        public void bindText(TextView view, String text) {
            final String look = this.query;
            // A null or empty query shows the text unchanged.
            if(look == null || look.isEmpty()) {
                view.setText(text);
            } else {
                // Pattern.quote and quoteReplacement make the query literal on both sides, but the
                // match is case-sensitive, unlike the filter. So "MP3" lists "song.mp3" without
                // highlighting it, and markup already in a name is read as HTML.
                view.setText(Html.fromHtml(text.replaceAll(Pattern.quote(look), Matcher.quoteReplacement(SqlHelper.newBuilder("<font color=#c62828>").append(look).append("</font>").toString()))));
            }
        }

        @Override
        public void bindFile(ItemAdapter.ViewHolder viewHolder, File innerFile) {
            TextView label = viewHolder.label;
            if(label != null) {
                // The label shows the file's parent folder, not its name.
                label.setText(FileUtils.getParentPath(innerFile.getPath()));
            }
        }
    }
}
