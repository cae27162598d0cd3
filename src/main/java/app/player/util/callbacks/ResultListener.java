package app.player.util.callbacks;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Hears that a step a screen started has ended.
 */
public interface ResultListener
{
    void onResult(String text, Uri uri, ArrayList items);
}
