/*
 * Click handler that raises one seek bar by a single step, picking the bar by the clicked view's
 * tag.
 */
package app.player.ui;

import android.view.View;
import android.widget.SeekBar;

import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

public final class SeekBarIncrementListener implements View.OnClickListener
{
    public final SeekBar[] seekBars;
    
    public SeekBarIncrementListener(final SeekBar[] seekBars) {
        this.seekBars = seekBars;
    }
    
    @Override
    public final void onClick(final View view) {
        final int state = MainActivity.sharedState;
        try {
            // The tag must be a Short used as an index into seekBars. A missing or different tag,
            // or an index out of range, throws and is caught, leaving every bar unchanged.
            // Progress 9 with max 10 becomes 10; at 10 nothing changes.
            final int progress = this.seekBars[(short)view.getTag()].getProgress();
            if (progress < this.seekBars[(short)view.getTag()].getMax()) {
                this.seekBars[(short)view.getTag()].setProgress(progress + 1);
            }
        }
        catch (Exception ex) {}
    }
}
