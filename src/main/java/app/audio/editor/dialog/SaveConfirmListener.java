/*
 * On confirm, puts the save dialog's typed file name in obj and the spinner position in arg1 of
 * its result message, sends the message to its handler and closes the dialog.
 */
package app.audio.editor.dialog;

import app.player.dialog.AlertDialogBuilder;

public final class SaveConfirmListener implements AlertDialogBuilder.DialogButtonListener {

    public final SaveRecordingDialog saveDialog;

    public SaveConfirmListener(SaveRecordingDialog saveDialog) {
        this.saveDialog = saveDialog;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        saveDialog.resultMessage.obj = saveDialog.fileNameField.getText();
        saveDialog.resultMessage.arg1 = saveDialog.typeSpinner.getSelectedItemPosition();
        saveDialog.resultMessage.sendToTarget();
        saveDialog.dismiss();
    }
}
