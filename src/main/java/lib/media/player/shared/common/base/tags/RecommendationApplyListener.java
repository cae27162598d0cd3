/*
 * When the user confirms a recommendation, writes each ticked value into the matching tag editor
 * field, shows the recommendation's cover if it has one, then closes the dialog.
 */
package lib.media.player.shared.common.base.tags;

import android.widget.CheckBox;

import app.player.dialog.AlertDialogBuilder;
import lib.media.player.shared.common.base.util.RecommendationFinder;
import zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor.TagEditorActivity;

/**
 * Copies the ticked values of a recommendation, and its cover, into the tag editor.
 */
public class RecommendationApplyListener implements AlertDialogBuilder.DialogButtonListener
{
    private final RecommendationFinder.Recommendation rec;
    private final CheckBox track;
    private final CheckBox artist;
    private final CheckBox album;
    private final CheckBox genre;

    /**
     * The four boxes are the ones shown in the recommendation's dialog; the adapter is not kept.
     */
    public RecommendationApplyListener(final TagEditorActivity.RecommendationAdapter adapter, final RecommendationFinder.Recommendation rec,
                                       final CheckBox track, final CheckBox artist, final CheckBox album, final CheckBox genre) {
        this.rec = rec;
        this.track = track;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    @Override
    public void onConfirm(final AlertDialogBuilder dialog, final int which) {
        // The activity comes from the title box's context, so the boxes must have been created
        // with the tag editor as their context or the cast fails.
        final TagEditorActivity activity = (TagEditorActivity)this.track.getContext();
        if (this.track.isChecked()) {
            activity.titleField.setText(this.rec.title);
        }
        if (this.artist.isChecked()) {
            activity.artistField.setText(this.rec.artist);
        }
        if (this.album.isChecked()) {
            activity.albumField.setText(this.rec.album);
        }
        if (this.genre.isChecked()) {
            activity.genreField.setText(this.rec.genre);
        }
        // The cover is applied whether or not any box is ticked, and a null cover leaves the
        // editor's current one.
        if (this.rec.cover != null) {
            activity.coverBitmap = this.rec.cover;
            activity.titleImage.setImageBitmap(this.rec.cover);
        }
        dialog.dismiss();
    }
}
