/*
 * Animation listener that waits for the watched animation to end, then puts the stored bitmap into
 * the activity's cover image and starts the activity's fadeInAnimation on it. Start and repeat
 * events are ignored.
 */
package app.player.ui;

import android.graphics.Bitmap;
import android.view.animation.Animation;

import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

public class FadeInListener implements Animation.AnimationListener
{
    public final PagerHostActivity activity;
    public final Bitmap bitmap;
    
    public FadeInListener(final PagerHostActivity activity, final Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }
    
    /**
     * The bitmap is set before the fade-in starts, so the fade shows the new image rather than the
     * old one.
     */
    public void onAnimationEnd(final Animation animation) {
        this.activity.coverImage.setImageBitmap(this.bitmap);
        this.activity.coverImage.startAnimation(this.activity.fadeInAnimation);
    }
    
    public void onAnimationRepeat(final Animation animation) {
    }
    
    public void onAnimationStart(final Animation animation) {
    }
}
