/*
 * Cancel handler of the new-playlist dialog: it closes that dialog and shows the playlist picker
 * dialog it was given at construction again.
 */
package app.player.ui;

import app.player.dialog.AlertDialogBuilder;

/**
 * The new-playlist dialog's cancel: back to the playlist picker.
 */
public class InputCancelListener implements AlertDialogBuilder.DialogButtonListener
{
    private final PlaylistBaseActivity owner;
    /**
     * The picker's own builder is held, so the same dialog is shown again rather than a new one.
     */
    private final AlertDialogBuilder pickerDialog;

    public InputCancelListener(final PlaylistBaseActivity owner, final AlertDialogBuilder pickerDialog) {
        this.owner = owner;
        this.pickerDialog = pickerDialog;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        dialog.dismiss();
        this.owner.showDialog(this.pickerDialog);
    }
}
