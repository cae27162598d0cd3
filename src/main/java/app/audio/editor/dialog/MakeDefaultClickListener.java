package app.audio.editor.dialog;

import android.view.View;

import com.zz.invenio.carmen.R;

/**
 * After-save dialog: make the saved sound the default one.
 */
public final class MakeDefaultClickListener implements View.OnClickListener {

    /**
     * Sends the make-default button id as the result; sendResult also dismisses the dialog.
     */
    public final AfterSaveActionDialog dialog;

    public MakeDefaultClickListener(AfterSaveActionDialog d) {
        dialog = d;
    }

    @Override
    public final void onClick(View v) {
        dialog.sendResult(R.id.button_make_default);
    }

}
