/*
 * Shows a save dialog in which the user picks one of four content types and a file name. The
 * spinner lists the types as music, alarm, notification and ringtone, so positions 0 to 3 map to
 * them, and each selection rewrites the file name and shows the folder stored for that type.
 * Confirming passes the name and position to SaveConfirmListener, while tapping the folder path or
 * the folder settings control records the type on the activity and opens folder settings instead.
 */
package app.audio.editor.dialog;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import app.player.dialog.AlertDialogBuilder;
import app.player.license.LicenseManager;

import java.util.ArrayList;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.AudioEditorActivity;

/**
 * Save Recording Dialog
 */
public class SaveRecordingDialog extends AlertDialogBuilder implements View.OnClickListener {

    public String baseName;

    public EditText fileNameField;

    public Spinner typeSpinner;
    public final TextView folderPathView;
    /**
     * Labels in spinner order; updateFileName matches the selected label against the four option
     * fields to choose a folder key.
     */
    public ArrayList<String> folderOptions;

    public String musicOption;
    public String alarmOption;
    public String notificationOption;
    public String ringtoneOption;

    /**
     * The caller's Message, filled in and sent by SaveConfirmListener when the positive button is
     * confirmed.
     */
    public Message resultMessage;

    public SaveRecordingDialog(AudioEditorActivity context, String baseName, Message resultMessage) {
        super(context);
        setLayout(R.layout.audioeditor_file_save);
        setTitle(context.getLocalizedString(R.string._ivsaeltf_itele));

        folderOptions = new ArrayList<>();
        musicOption = context.getLocalizedString(R.string.nsreys_ttg_cmentcanttioes_iugco);
        folderOptions.add(musicOption);
        alarmOption = context.getLocalizedString(R.string.istgctseertcoga_m_anoynnlas_tetr);
        folderOptions.add(alarmOption);
        notificationOption = context.getLocalizedString(R.string.ieeifgetsgosnatytcctocsiaor_notntn_ti_n);
        folderOptions.add(notificationOption);
        ringtoneOption = context.getLocalizedString(R.string.srinentengrot_nsy_ieostg_taccogentt);
        folderOptions.add(ringtoneOption);

        fileNameField = (EditText) view.findViewById(R.id.filename);
        this.baseName = baseName;
        ArrayAdapter<String> aa = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, folderOptions);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = (Spinner) view.findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(aa);
        // Position 3 is the ringtone entry, the last one added, so the dialog opens on that type.
        typeSpinner.setSelection(3);

        folderPathView = (TextView) view.findViewById(R.id.folder_path_text);
        folderPathView.setOnClickListener(this);

        // Must come after fileNameField, typeSpinner and folderPathView are assigned, since
        // updateFileName reads all of them.
        updateFileName();

        ((TextView) findViewById(R.id.content_type_id)).setText(context.getLocalizedString(R.string.otyeep_ntnct));
        ((TextView) findViewById(R.id.filename_title)).setText(context.getLocalizedString(R.string.meinlafe_));

        // Every selection rewrites the file name, replacing anything the user typed with baseName
        // plus the new label.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                updateFileName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // DO Nothing here
            }
        });

        setPositiveButton(context.getLocalizedString(R.string.tsebvtno_au), new SaveConfirmListener(this));
        setNegativeButton(context.getLocalizedString(R.string.nuoe_ctbtalnc), null);

        findViewById(R.id.openFolderSettings).setOnClickListener(this);
        this.resultMessage = resultMessage;
    }

    /**
     * Rebuilds the name as baseName, an underscore and the label, so the base clip becomes clip_
     * followed by the chosen label, then shows the LicenseManager value stored under the matching
     * path key.
     */
    public final void updateFileName() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        String dirPath;
        int pos = typeSpinner.getSelectedItemPosition();
        String item = folderOptions.get(pos);

        fileNameField.setText(baseName + "_" + item);

        // Labels are compared with equals in the order alarm, notification, ringtone, music, so if
        // two localized labels were equal the earlier branch wins; a label matching none of them
        // leaves the folder text unchanged.
        if (item.equals(alarmOption)) {
            dirPath = licenseManager.get("alarm_path");
            folderPathView.setText(dirPath);
        } else if (item.equals(notificationOption)) {
            dirPath = licenseManager.get("notif_path");
            folderPathView.setText(dirPath);
        } else if (item.equals(ringtoneOption)) {
            dirPath = licenseManager.get("ringtone_path");
            folderPathView.setText(dirPath);
        }else if (item.equals(musicOption)) {
            dirPath = licenseManager.get("music_path");
            folderPathView.setText(dirPath);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the folder path text and the open-folder-settings control take this branch; clicks
        // on any other id do nothing.
        switch (v.getId()) {
            case R.id.folder_path_text:
            case R.id.openFolderSettings:
                // The chooser is for the type the dialog shows.
                ((AudioEditorActivity) activity).saveType = typeSpinner.getSelectedItemPosition();
                activity.openFolderSettings();
                // Dismissing here closes the dialog without this method sending resultMessage.
                dismiss();
                break;
        }
    }
}
