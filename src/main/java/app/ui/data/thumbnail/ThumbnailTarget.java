package app.ui.data.thumbnail;

import android.view.View;

/**
 * Where a loaded image goes as a background: the view bound to it, while it is bound.
 */
public class ThumbnailTarget
{
    public View backgroundView;
    public boolean bound;

    public void setBound(final boolean bound) {
        this.bound = bound;
    }

    public void setEnabled(final boolean enabled) {
        this.setBound(enabled);
    }

    /** Lets go of the view. */
    public void release() {
        this.backgroundView = null;
        this.bound = false;
    }
}
