/*
 * Shows a dialog after a save with three buttons, each wired to a small click listener that passes
 * its own view id back through sendResult. The chosen id reaches the caller in the arg1 field of a
 * Message supplied at construction, and the dialog closes as soon as that message has been sent.
 */
package app.audio.editor.dialog;

import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import app.player.dialog.AlertDialogBuilder;

public class AfterSaveActionDialog extends AlertDialogBuilder {

    public final Message resultMessage;

    /**
     * Action Reference: {@link R.layout#after_save_action}
     */
    public AfterSaveActionDialog(BaseActivity activity, Message onSelected) {
        super(activity);
        setLayout(R.layout.after_save_action);
        setTitle(activity.getLocalizedString(R.string.sss_gcodaeiclu));

        ((TextView) view.findViewById(R.id.message)).setText(activity.getLocalizedString(R.string.h__tt_toionntdioewwg_rah));

        view.findViewById(R.id.button_make_default)
                .setOnClickListener(new MakeDefaultClickListener(this));

        ((Button) view.findViewById(R.id.button_make_default)).setText(activity.getLocalizedString(R.string.em_tddeomaetf_ndse_itwuru_la_ns));

        view.findViewById(R.id.button_choose_contact)
                .setOnClickListener(new ChooseContactClickListener(this));

        ((Button) view.findViewById(R.id.button_choose_contact)).setText(activity.getLocalizedString(R.string.s_bnn_d_altsigttcconigoao_at));

        view.findViewById(R.id.button_do_nothing)
                .setOnClickListener(new DoNothingClickListener(this));

        ((Button) view.findViewById(R.id.button_do_nothing)).setText(activity.getLocalizedString(R.string.nuoe_ctbtalnc));

        // Assigned after the listeners are attached; they read it only when clicked, by which time
        // the constructor has finished.
        this.resultMessage = onSelected;

    }

    /**
     * Writes value into arg1, for example R.id.button_do_nothing from DoNothingClickListener,
     * sends the message to its handler and then dismisses the dialog.
     */
    public final void sendResult(int value) {
        Message msg = resultMessage;
        msg.arg1 = value;
        msg.sendToTarget();
        dismiss();
    }


}
