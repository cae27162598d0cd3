/*
 * Handles the confirm button of a first dialog by closing it and opening a second dialog with a
 * single text field for a name. OK passes the field and the item list to NameConfirmListener, and
 * Cancel passes the first dialog to InputCancelListener. The field's text is not read here. It is
 * read later by whichever listener handles the chosen button.
 */
package app.player.ui;

import android.view.View;
import android.widget.EditText;

import com.zz.invenio.carmen.R;

import java.util.ArrayList;
import java.util.Objects;

import app.player.dialog.AlertDialogBuilder;

public final class InputDialogListener implements AlertDialogBuilder.DialogButtonListener {
    public final PlaylistBaseActivity owner;
    public final ArrayList items;
    public final AlertDialogBuilder dialog;

    public InputDialogListener(PlaylistBaseActivity owner, ArrayList items, AlertDialogBuilder dialog) {
        this.owner = owner;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onConfirm(AlertDialogBuilder builder, int button) {
        final PlaylistBaseActivity owner = this.owner;
        final ArrayList items = this.items;
        final AlertDialogBuilder dialog = this.dialog;

        Objects.requireNonNull(owner);
        // The first dialog is dismissed before the second one is built, so the two are never shown
        // together; the first dialog is still held in the dialog field and handed on to the cancel
        // handler.
        builder.dismiss();

        final AlertDialogBuilder customDialog = new AlertDialogBuilder(owner);
        customDialog.setTitle(owner.getLocalizedString(R.string.ot__tadni__tleaisalgwperyetlecli));
        // The EditText is created in code rather than inflated, so the positive-button listener
        // holds the only reference through which the typed name can be read.
        EditText editName = new EditText(owner);
        editName.setHint(owner.getLocalizedString(R.string.ti_l_htn_elangeeplwy_rs_fneodit_eomaa));
        editName.setFocusable(true);
        editName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        customDialog.setView(editName);
        customDialog.setPositiveButton(owner.getLocalizedString(R.string.otunt_bko), new NameConfirmListener(owner, editName, items));
        // Cancel gets the original dialog rather than this one, so its handler can act on the step
        // the user came from.
        customDialog.setNegativeButton(owner.getLocalizedString(R.string.nuoe_ctbtalnc), new InputCancelListener(owner, dialog));
        owner.showDialog(customDialog);
    }
}
