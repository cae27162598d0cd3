/*
 * Reports R.id.button_do_nothing through the after-save dialog's sendResult when clicked, which
 * sends the result message and closes the dialog.
 */
package app.audio.editor.dialog;

import android.view.View;

import com.zz.invenio.carmen.R;

/**
 * After-save dialog: do nothing.
 */
public final class DoNothingClickListener implements View.OnClickListener {

    public final AfterSaveActionDialog dialog;

    public DoNothingClickListener(AfterSaveActionDialog d) {
        dialog = d;
    }

    @Override
    public final void onClick(View v) {
        dialog.sendResult(R.id.button_do_nothing);
    }

}
