/*
 * Drives a ViewPager of library pages. The number of pageKinds entries is the page count, and for
 * each position the subclass's getRenderer supplies a Renderer whose getView builds or reuses that
 * page's list. lastPositions is static, so each kind's saved row outlives the adapter, and every
 * renderer starts from it.
 */
package app.ui.adapter;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.ui.page.Renderer;

/**
 * The library pager: page index to page kind, one renderer per kind building that page.
 */
public abstract class BasePageAdapter extends PagerAdapter
{
    public final AppHost host;
    /**
     * Its size is the page count, so getCount grows as kinds are added.
     */
    public final SparseArray<Integer> pageKinds = new SparseArray<>();
    public final SparseArray<Renderer> renderers = new SparseArray<>();
    /** Each page kind's first visible row, kept across screens. */
    public static final SparseIntArray lastPositions = new SparseIntArray();
    public int fallbackLayoutResId;

    public BasePageAdapter(final AppHost host) {
        this.host = host;
    }

    public abstract Renderer getRenderer(boolean update, int index);

    public abstract void bindItem(int kind, int position, MediaItem item);

    @Override
    public int getCount() {
        return this.pageKinds.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A renderer keeps its view between calls, so the same view can return while it is still
        // attached elsewhere. It is detached first because addView throws for a child that already
        // has a parent.
        final View page = this.getRenderer(true, position).getView();
        if (page.getParent() != null) {
            ((ViewGroup)page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object page) {
        container.removeView((View)page);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object page) {
        // The object that instantiateItem returns is the page view itself, so an identity check is
        // the whole match.
        return view == page;
    }
}
