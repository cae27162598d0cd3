/*
 * A dialog button handler that dismisses its dialog and opens the system picker for an image.
 */
package lib.media.player.shared.common.base.tags;

import android.content.Intent;

import app.player.dialog.AlertDialogBuilder;
import zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor.TagEditorActivity;

/**
 * Asks for the new cover (request 147).
 */
public class PickImageListener implements AlertDialogBuilder.DialogButtonListener
{
    private final TagEditorActivity activity;

    public PickImageListener(final TagEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
        // The picked image comes back through the tag editor's onActivityResult with request code
        // 147, so the code there must check for the same number.
        this.activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 147);
    }
}
