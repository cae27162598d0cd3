package lib.media.player.shared.common.base.tags;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Keeps the tag editor's cover while the screen is made again.
 */
public class DataFragment extends Fragment
{
    public Bitmap cover;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }
}
