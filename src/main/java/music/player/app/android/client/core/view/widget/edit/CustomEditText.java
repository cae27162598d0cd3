/*
 * An AppCompatEditText with no behavior of its own.
 */
package music.player.app.android.client.core.view.widget.edit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A tag field.
 */
public class CustomEditText extends AppCompatEditText
{
    /**
     * The two-argument constructor is the one that layout inflation calls.
     */
    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
