/*
 * Forwards a click on the contact button to the after-save dialog, reporting
 * R.id.button_choose_contact as the result so the message's handler can tell this choice from the
 * other buttons.
 */
package app.audio.editor.dialog;

import android.view.View;

import com.zz.invenio.carmen.R;

/**
 * After-save dialog: choose a contact.
 */
public final class ChooseContactClickListener implements View.OnClickListener {

    public final AfterSaveActionDialog dialog;

    public ChooseContactClickListener(AfterSaveActionDialog d) {
        dialog = d;
    }

    @Override
    public final void onClick(View v) {
        dialog.sendResult(R.id.button_choose_contact);
    }

}
