package lib.media.player.shared.common.base.lyrics;

import android.widget.EditText;

import com.zz.invenio.carmen.R;

import app.player.dialog.AlertDialogBuilder;
import app.player.ui.model.Track;
import lib.media.player.shared.common.base.tags.Tagger;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor.TagEditorActivity;

/**
 * A track's lyrics: shown in the tag editor and edited there, or shown for a track of the library.
 */
public class LyricsDialog
{
    public static final LyricsDialog helper = new LyricsDialog();

    /** The editor shows the loaded file's lyrics; when the user asks, a dialog adds or edits them. */
    public void show(final TagEditorActivity activity, final Track track, final Tagger tagger, final boolean userRequested) {
        if (!userRequested) {
            activity.showLyrics(tagger.getLyrics(), false);
            return;
        }
        final EditText text = new EditText(activity);
        text.setText(activity.lyricsText.getText());
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setTitle(activity.getLocalizedString(R.string.nrsmcul_yie));
        dialog.setView(text);
        dialog.setPositiveButton(activity.getLocalizedString(R.string.otunt_bko), (builder, which) -> {
            builder.dismiss();
            activity.showLyrics(text.getText().toString(), true);
        });
        dialog.setNegativeButton(activity.getLocalizedString(R.string.nuoe_ctbtalnc), null);
        activity.showDialog(dialog);
    }

    /** A library track's lyrics, read from its file, or the no-lyrics text. */
    public void show(final BaseActivity activity, final Track track) {
        final Tagger reader = new Tagger();
        final String lyrics = reader.load(track.path) == 3 ? reader.getLyrics() : "";
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setTitle(track.title);
        dialog.setMessage(lyrics.isEmpty() ? activity.getLocalizedString(R.string.tyeacaarn_ibsoilvll_) : lyrics);
        dialog.setNegativeButton(activity.getLocalizedString(R.string.nuoe_ctbtalnc), null);
        activity.showDialog(dialog);
    }
}
