/*
 * Shows a group's tracks in an overlay panel that SelectAdapter.onLongClick opens. A header holds
 * the group's picture, a count label, and home and select-all buttons, above a list driven by the
 * given adapter. updateCount recomputes group.count from the shared children after each
 * select-all. The home button asks the host to close the panel.
 */
package app.ui.select;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import app.image.ImageLoadQueue;
import app.player.ui.model.ItemRegistry;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import player.image.ImageLoader;
import player.activity.PlayerActivity;
import player.widget.layout.CustomLinearLayoutManager;

public class SelectionPanel implements View.OnClickListener {

	public PlayerActivity host;
	public View root;
	public final TextView selectedText;
	public SelectableItem group;
	public SelectAdapter adapter;

	public SelectionPanel(PlayerActivity host, SelectableItem group, SelectAdapter adapter) {

		this.host = host;
		this.group = group;
		root = LayoutInflater.from(host).inflate(R.layout.backup_entity_content, null);
		root.findViewById(R.id.top_bar).setBackgroundColor(App.instance.theme.toolbarColor);
		View b_home = root.findViewById(R.id.btn_home);
		View b_select = root.findViewById(R.id.btn_select);

		b_home.setOnClickListener(this);
		b_select.setOnClickListener(this);

		selectedText = (TextView) root.findViewById(R.id.tv_selected);

		RecyclerView listView = (RecyclerView) root.findViewById(R.id.listView);
		listView.setLayoutManager(new CustomLinearLayoutManager(host));
		listView.setHasFixedSize(true);
		this.adapter = adapter;
		listView.setAdapter(adapter);

		ImageView imTitle = (ImageView) root.findViewById(R.id.imTitle);
		TextView tv_curr_title = (TextView) root.findViewById(R.id.tv_curr_title);
		tv_curr_title.setVisibility(View.GONE);

		ImageLoadQueue imageLoader = ImageLoader.getQueue();
		// Items held by ItemRegistry get a picture request, and their path is shown as a title.
		// Other items get a request only for type 0 or 2, and any other type loads no header
		// picture.
		if (ItemRegistry.getInstance().contains(group.data)) {
			imageLoader.requests.add(imageLoader.new ImageRequest(imTitle, host, group.data, 2131230974, 20));
			tv_curr_title.setText(group.data.path);
			tv_curr_title.setVisibility(View.VISIBLE);
		} else {
			switch (group.data.type) {
			case 0 :
				imageLoader.requests.add(imageLoader.new ImageRequest(imTitle, host, group.data, 2131231212, 22));
				break;
			case 2 :
				imageLoader.requests.add(imageLoader.new ImageRequest(imTitle, host, group.data, 2131230977, 21));
				break;
			}
		}
		updateCount();
	}

	/**
	 * Counts checked children instead of trusting group.count, then writes the fresh count back
	 * into the group, which the outer list's row reads when it is bound. group.children must not
	 * be null.
	 */
	public void updateCount() {

		int sel = 0;
		for (SelectableItem child : group.children) {

			if (child.checked) sel++;
		}
		group.count = sel;
		String hint = host.getLocalizedString(R.string.bl_c_tstaietakrt) + " (";
		selectedText.setText(hint + group.count + ")");
	}

	@Override public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_home :
				host.closePanel();
				break;
			case R.id.btn_select :
				// Flips the group's own flag, checks or unchecks every row in the panel to match,
				// then refreshes the count label.
				group.checked = !group.checked;
				adapter.selectAll(group.checked);
				updateCount();
				break;
		}
	}
}
