/*
 * A dialog button handler that only dismisses its dialog.
 */
package lib.media.player.shared.common.base.tags;

import app.player.dialog.AlertDialogBuilder;
import zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor.TagEditorActivity;

/**
 * Closes the dialog; nothing changes.
 */
public class CancelListener implements AlertDialogBuilder.DialogButtonListener
{
    /**
     * The activity is accepted but not kept, since the handler needs nothing from it.
     */
    public CancelListener(final TagEditorActivity activity) {
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
    }
}
