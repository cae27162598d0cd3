/*
 * Builds one selection tab by inflating the fragment layout, finding its RecyclerView and
 * attaching a new SelectAdapter of the given kind, which loads its own rows from the library. Kind
 * 3 gets a single-column list and every other kind gets a two-column grid.
 */
package app.ui.select;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import player.activity.PlayerActivity;
import player.widget.layout.CustomGridLayoutManager;
import player.widget.layout.CustomLinearLayoutManager;

/** A controller for fragment containing listView */
public class ListPage {

	public View root;
	public RecyclerView list;
	public SelectAdapter adapter;

	public ListPage(PlayerActivity host, int kind) {

		root = LayoutInflater.from(host).inflate(R.layout.fragment, null);
		list = (RecyclerView) root.findViewById(R.id.listView);
		if (kind != 3) list.setLayoutManager(new CustomGridLayoutManager(host, 2));
		else list.setLayoutManager(new CustomLinearLayoutManager(host));
		list.setHasFixedSize(true);
		adapter = new SelectAdapter(kind, host);
		list.setAdapter(adapter);
	}
}
