package common.util;

import android.view.View;

/**
 * View helpers.
 */
public class Outlines
{
    /** Sets the visibility of the root's children found by id, given as id and visibility pairs. */
    public static void setVisibility(final View root, final int... idVisibilityPairs) {
        for (int i = 0; i + 1 < idVisibilityPairs.length; i += 2) {
            root.findViewById(idVisibilityPairs[i]).setVisibility(idVisibilityPairs[i + 1]);
        }
    }
}
