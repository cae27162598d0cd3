/*
 * Builds the panel in code. For each given colour it adds a swatch and three 0–255 bars for red,
 * green and blue, and the bars edit a private copy of the colours. The apply button merges that
 * copy into the theme's seven colours, stores them through setColors and has the activity apply
 * the change.
 */
package app.player.settings;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

import com.zz.invenio.carmen.R;

import org.almenex.client.player.mobile.core.ui.ThemeActivity;

/**
 * Edits some of the theme's colours, each with its red, green and blue; applying them makes the
 * theme the user's own. Mode 1 edits the primary, accent and app-bar text colours, 2 the primary
 * text, secondary text and player background colours, 3 the background colour.
 */
public class ColorPickerPanel
{
    /** Where each mode's colours start in SelectionTheme's colour order. */
    private static final int[] FIRST = {0, 0, 3, 6};
    private static final int[] CHANNELS = {Color.RED, Color.GREEN, Color.BLUE};
    public final View view;

    public ColorPickerPanel(final ThemeActivity activity, final LinearLayout contentHolder, final int mode, final int[] currentColors) {
        // The array is cloned so that moving the bars never changes the caller's array.
        final int[] colors = currentColors.clone();
        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(32, 16, 32, 16);
        for (int i = 0; i < colors.length; i++) {
            final View swatch = new View(activity);
            swatch.setBackgroundColor(colors[i]);
            panel.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48));
            for (int channel = 0; channel < 3; channel++) {
                final SeekBar bar = new SeekBar(activity);
                bar.setMax(255);
                // The shift picks the channel: 16 for red, 8 for green and 0 for blue. Masking
                // with 0xFF drops alpha and the higher channels.
                bar.setProgress(colors[i] >> (16 - 8 * channel) & 0xFF);
                bar.getProgressDrawable().setColorFilter(CHANNELS[channel], PorterDuff.Mode.SRC_IN);
                // These are copied into finals so that each listener keeps its own colour and
                // channel.
                final int color = i;
                final int shift = 16 - 8 * channel;
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // This clears the channel's byte and ORs in the new value, keeping alpha
                        // and the other channels. For example, 0xFF7E57C2 with green set to 0x10
                        // becomes 0xFF7E10C2.
                        colors[color] = colors[color] & ~(0xFF << shift) | progress << shift;
                        swatch.setBackgroundColor(colors[color]);
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                panel.addView(bar);
            }
        }
        final Button apply = new Button(activity);
        apply.setText(activity.getLocalizedString(R.string.otunt_bko));
        apply.setOnClickListener(v -> {
            final SelectionTheme theme = activity.themeSettings;
            // These are the theme's current colours in preset order. The edited ones replace
            // positions from FIRST[mode] onward, so mode 2's three colours go to positions 3, 4
            // and 5.
            final int[] all = {theme.primaryColor, theme.accentColor, theme.appBarTextColor, theme.primaryTextColor, theme.secondaryTextColor, theme.playerBackgroundColor, theme.backgroundColor};
            System.arraycopy(colors, 0, all, FIRST[mode], colors.length);
            theme.setColors(all);
            activity.applyThemeChange();
        });
        panel.addView(apply);
        this.view = panel;
    }
}
