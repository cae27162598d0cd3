/*
 * Supplies the pages of the selection tabs, creating a ListPage for each position on demand and
 * caching it in pages until the pager destroys it. The position doubles as the list kind, so
 * positions 0 to 2 give the grouped lists and 3 the flat track list, each titled from a localized
 * string.
 */
package app.ui.select;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zz.invenio.carmen.R;

import player.activity.PlayerActivity;

public class TabPagerAdapter extends PagerAdapter {

	public PlayerActivity host;
	public ListPage[] pages;

	public TabPagerAdapter(PlayerActivity context, int size) {
		host = context;
		pages = new ListPage[size];
	}

	@Override public Object instantiateItem(ViewGroup container, int position) {
		ListPage page = null;

		if (position < pages.length) {
			// A cached page is reused, while a destroyed slot is null and gets rebuilt with a
			// fresh adapter.
			if (pages[position] == null) pages[position] = new ListPage(host, position);
			page = pages[position];
		}

		if (page != null) container.addView(page.root);
		return page; 	// Return the instantiated page.
	}

	@Override public void destroyItem(ViewGroup container, int position, Object o) {

		// Out-of-range positions fall back to the page object the pager passed in.
		if (position >= pages.length || position < 0) {
			ListPage iPage = (ListPage) o;
			container.removeView(iPage.root);

			iPage.adapter = null;
			iPage.list = null;
			iPage.root = null;
			return;
		}
		if (pages[position] != null) {
			container.removeView(pages[position].root);
			ListPage page = pages[position];

			page.adapter = null;
			page.list = null;
			page.root = null;
			// Clearing the slot makes the next instantiateItem build a new page.
			pages[position] = null;
		}
	}

	@Override public int getCount() {
		return pages.length;
	}

	@Override public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == ((ListPage) arg1).root;
	}

	@Override public CharSequence getPageTitle (int position) {

		switch (position) {
		case 0 :
			return host.getLocalizedString(R.string.bl_u_tsabietamlt);
		case 1 :
			return host.getLocalizedString(R.string.litdes_rfbt_leoat);
		case 2 :
			return host.getLocalizedString(R.string.litiss_tabt_terat);
		case 3 :
			return host.getLocalizedString(R.string.bl_c_tstaietakrt);
		}
		return null;
	}
}
