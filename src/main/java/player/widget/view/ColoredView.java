/*
 * An image view whose setIcon sets a drawable resource and tints it in one call.
 */
package player.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A tintable icon button.
 */
public class ColoredView extends AppCompatImageView
{
    public ColoredView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tint is a colour filter over the whole image. It is set after the resource, so it covers
     * the new drawable.
     */
    public void setIcon(final int drawableRes, final int tintColor) {
        this.setImageResource(drawableRes);
        this.setColorFilter(tintColor);
    }
}
