/*
 * onCreate lists the paths and fills the spinner with every AudioFormat value. The button disables
 * itself and runs convertAll on a new thread. convertAll sets up the one FfmpegConverter and
 * converts each path in turn, posting progress, failures and results to the UI thread. A file that
 * converts goes to added, and a failure raises a toast naming the input file.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.converter;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import java.io.File;
import java.util.ArrayList;

import app.media.download.Conversion;
import app.player.conversion.AudioFormat;
import app.player.license.LicenseManager;
import app.player.ui.model.ItemRegistry;
import app.player.ui.track.BackupTrack;
import app.player.util.Toaster;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357;

/**
 * Converts the files of the "paths" extra to a chosen format, into the music folder; the new
 * files join MediaStore and the library.
 */
public class AudioConverterActivity extends BaseActivity
{
    public ArrayList<String> paths;
    public Spinner formats;
    public TextView progressText;
    public final FfmpegConverter converter = new FfmpegConverter();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_converter);
        this.paths = this.getIntent().getStringArrayListExtra("paths");
        ((TextView)this.findViewById(R.id.converter_files)).setText(String.join("\n", this.paths));
        this.formats = this.findViewById(R.id.format_spinner);
        this.formats.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, AudioFormat.values()));
        this.progressText = this.findViewById(R.id.progress_text);
        this.findViewById(R.id.convert_button).setOnClickListener(v -> {
            // Disabling the button means one tap starts one run. Nothing here enables it again.
            v.setEnabled(false);
            new Thread(this::convertAll).start();
        });
    }

    private void convertAll() {
        // A stored music_path wins over the public Music folder.
        final String chosen = LicenseManager.getInstance().get("music_path");
        this.converter.setFormat((AudioFormat)this.formats.getSelectedItem());
        this.converter.setOutputFolder(chosen != null ? chosen : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath());
        // Progress arrives on the converter's thread and is posted to the UI. The percent is
        // truncated, so 42.7 shows as "song.mp3 42%".
        this.converter.setFFmpegCallback((percent, text) -> this.runOnUiThread(() -> this.progressText.setText(text + " " + (int)percent + "%")));
        for (final String path : this.paths) {
            Conversion.Result result;
            // Any exception becomes a fresh Result, so one bad file does not stop the rest.
            try {
                result = this.converter.convert(new File(path));
            }
            catch (Exception ex) {
                result = new Conversion.Result();
            }
            // An effectively final copy, so the lambda below can use it.
            final Conversion.Result done = result;
            this.runOnUiThread(() -> {
                if (done.status > 0) {
                    this.added(done.outputPath);
                }
                else {
                    Toaster.make(this, this.getLocalizedString(R.string.rrero) + ": " + new File(path).getName(), 1).show();
                }
            });
        }
        // This is posted after every per-file post, so it replaces the last progress text.
        this.runOnUiThread(() -> this.progressText.setText(this.getLocalizedString(R.string.converted)));
    }

    /** A converted file joins MediaStore and the library. */
    private void added(final String path) {
        final File file = new File(path);
        // Only the last extension is cut, so "song.live.flac" gives "song.live".
        final String title = file.getName().replaceFirst("\\.[^.]*$", "");
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        new riietemkfv357().insertTrack(new BackupTrack(ItemRegistry.getInstance().find(file.lastModified(), path), title, path));
        // Any single added file sets RESULT_OK, even when others failed.
        this.setResult(RESULT_OK);
    }
}
