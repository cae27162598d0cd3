/*
 * A SeekBar subclass with only a context constructor. MainActivity casts its equalizer bars to it.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.activities.widget;

import android.content.Context;
import android.widget.SeekBar;

/**
 * An equalizer band's slider.
 */
public class CustomSeekBar extends SeekBar
{
    public CustomSeekBar(final Context context) {
        super(context);
    }
}
