/*
 * Turns a ViewPager into a looping pager and reports each page change to its host activity as a
 * next or previous step. When a drag begins, the page it started on is recorded. When the pager
 * settles, the direction is decided by comparing that page with the current one. When the pager
 * goes idle after a drag that produced no scroll offset, it wraps to the opposite end. The fields
 * lastPage and dragOffset carry state between these callbacks, and the host's scrolling flag
 * follows whether the pager is not idle.
 */
package app.player.ui;

import androidx.viewpager.widget.ViewPager;

import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

public class LoopPageChangeListener implements ViewPager.OnPageChangeListener {
    public final PagerHostActivity host;
    /**
     * Page shown when the current drag or selection started; -1 means none, and then the settling
     * branch reports nothing.
     */
    public int lastPage;
    /**
     * Sum of scroll offsets seen since the last idle state; if it is still zero at idle, the drag
     * never moved the page.
     */
    public float dragOffset;

    public LoopPageChangeListener(PagerHostActivity host) {
        this.host = host;
        this.lastPage = -1;
        this.dragOffset = 0.0F;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Offsets are added rather than stored, so any movement during the gesture leaves the sum
        // non-zero.
        this.dragOffset += positionOffset;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.host.scrolling = state != 0;
        switch (state) {
            // Idle: the gesture is over, so wraparound is checked and the offset sum is reset for
            // the next gesture.
            case 0:
                // A drag at the first or last page that did not move wraps around to the other end
                if (this.dragOffset == 0.0F) {
                    if (this.lastPage == 0) {
                        this.host.pager.setCurrentItem(this.host.adapter.pages.length - 1, false);
                        this.host.onPreviousPage();
                    } else if (this.lastPage == this.host.adapter.pages.length - 1) {
                        this.host.pager.setCurrentItem(0, false);
                        this.host.onNextPage();
                    }
                    this.lastPage = -1;
                }

                this.dragOffset = 0.0F;
                return;
            case 1:
                this.lastPage = this.host.pager.getCurrentItem();
                return;
            // Settling: the two wrap cases are tested before the plain comparison. With 5 pages,
            // going from 4 to 0 would otherwise match 4 > 0 and be reported as previous instead of
            // next.
            case 2:
                if (this.lastPage != -1) {
                    if (this.lastPage == this.host.adapter.pages.length - 1 && this.host.pager.getCurrentItem() == 0) {
                        this.host.onNextPage();
                    } else if (this.lastPage == 0 && this.host.pager.getCurrentItem() == this.host.adapter.pages.length - 1) {
                        this.host.onPreviousPage();
                    } else if (this.lastPage < this.host.pager.getCurrentItem()) {
                        this.host.onNextPage();
                    } else if (this.lastPage > this.host.pager.getCurrentItem()) {
                        this.host.onPreviousPage();
                    }
                }
        }

    }

    @Override
    public void onPageSelected(int position) {
        this.lastPage = this.host.pager.getCurrentItem();
    }
}
