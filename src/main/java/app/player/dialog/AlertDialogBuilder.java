/*
 * Wraps AlertDialog.Builder. The setters pass straight to the builder, and the button and item
 * listeners are adapted so that they receive this wrapper. show applies cancelability, creates the
 * AlertDialog and keeps it for dismiss, so the setters must run before show.
 */
package app.player.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * Builds and owns one dialog; a screen shows it with BaseActivity.showDialog. A button without a
 * listener just closes the dialog.
 */
public class AlertDialogBuilder
{
    public interface DialogButtonListener
    {
        void onConfirm(AlertDialogBuilder dialog, int which);
    }

    public interface ItemClickListener
    {
        void onItemClick(AlertDialogBuilder dialog, int position, long id);
    }

    public final BaseActivity activity;
    public final AlertDialog.Builder builder;
    public View view;
    public boolean cancelable = true;
    /**
     * This stays null until show, so dismiss does nothing before then.
     */
    public AlertDialog dialog;

    public AlertDialogBuilder(final BaseActivity activity) {
        this.activity = activity;
        this.builder = new AlertDialog.Builder(activity);
    }

    private DialogInterface.OnClickListener button(final DialogButtonListener listener) {
        // With no listener the button just closes the dialog; with one, closing is left to the
        // listener.
        return (d, which) -> {
            if (listener != null) {
                listener.onConfirm(this, which);
            }
            else {
                this.dismiss();
            }
        };
    }

    private DialogInterface.OnClickListener item(final ItemClickListener listener) {
        // The clicked index is passed as both the position and the id.
        return (d, which) -> listener.onItemClick(this, which, which);
    }

    public void setTitle(final String title) {
        this.builder.setTitle(title);
    }

    public void setMessage(final String message) {
        this.builder.setMessage(message);
    }

    /** The dialog's content, inflated from a layout. */
    public void setLayout(final int layoutRes) {
        // The layout is inflated with no parent, then handed to setView so findViewById can search
        // it.
        this.setView(android.view.LayoutInflater.from(this.activity).inflate(layoutRes, null));
    }

    public void setView(final View view) {
        this.view = view;
        this.builder.setView(view);
    }

    public void setPositiveButton(final String text, final DialogButtonListener listener) {
        this.builder.setPositiveButton(text, this.button(listener));
    }

    public void setNegativeButton(final String text, final DialogButtonListener listener) {
        this.builder.setNegativeButton(text, this.button(listener));
    }

    public void setItems(final String[] items, final ItemClickListener listener) {
        this.builder.setItems(items, this.item(listener));
    }

    public void setSingleChoiceItems(final String[] items, final int checked, final ItemClickListener listener) {
        this.builder.setSingleChoiceItems(items, checked, this.item(listener));
    }

    /** A list from an adapter; mode 1 is a single choice with the checked row, answered by the second listener. */
    public void adapterItems(final ListAdapter adapter, final int mode, final int checked, final ItemClickListener first, final ItemClickListener choice, final ItemClickListener last) {
        // Any mode other than 1 passes -1, so no row starts checked. Row clicks go to the choice
        // listener.
        this.builder.setSingleChoiceItems(adapter, mode == 1 ? checked : -1, this.item(choice));
    }

    public View findViewById(final int id) {
        // This needs setView or setLayout first, because view is null otherwise.
        return this.view.findViewById(id);
    }

    public void show() {
        // cancelable is read here, just before create, so the dialog takes its latest value.
        this.builder.setCancelable(this.cancelable);
        this.dialog = this.builder.create();
        this.dialog.show();
    }

    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
