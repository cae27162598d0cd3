/*
 * Scans a snapshot of the library on a worker thread for other files whose title matches the
 * editor's, ignoring case. It builds a recommendation from each, with artist, album, genre name
 * and embedded cover, and hands the list to the editor on the UI thread.
 */
package lib.media.player.shared.common.base.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

import app.player.ui.model.Genre;
import app.player.ui.track.BackupTrack;
import lib.media.player.shared.common.base.tags.Tagger;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor.TagEditorActivity;

/**
 * Finds the tag editor's recommendations in the app's own library: the other tracks with the same
 * title, with their artist, album, genre and embedded cover. Runs off the UI thread.
 */
public class RecommendationFinder implements Runnable
{
    public static class Recommendation
    {
        public Bitmap cover;
        public String title;
        public String artist;
        public String album;
        public String genre;
    }

    private final TagEditorActivity activity;

    public RecommendationFinder(final TagEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final ArrayList<Recommendation> found = new ArrayList<>();
        final Tagger reader = new Tagger();
        for (final BackupTrack track : new ArrayList<>(App.instance.library.tracks)) {
            // The file being edited is skipped, and "Intro" matches "intro".
            if (track.path.equals(this.activity.filePath) || !track.title.equalsIgnoreCase(this.activity.title)) {
                continue;
            }
            final Recommendation rec = new Recommendation();
            rec.title = track.title;
            // String.valueOf turns a missing artist or album into the text "null".
            rec.artist = String.valueOf(track.artist);
            rec.album = String.valueOf(track.album);
            rec.genre = "";
            // The last genre whose id matches wins; if none matches, the genre stays empty.
            for (final Genre genre : App.instance.library.genres) {
                if (genre.id == track.genreId) {
                    rec.genre = genre.name;
                }
            }
            // One reader is reused for every file, and a file that fails to load gets no cover.
            rec.cover = reader.load(track.path) == 3 ? reader.getCover(track.title) : null;
            found.add(rec);
        }
        // Assigned and shown on the UI thread, so the editor gets the whole list at once.
        this.activity.runOnUiThread(() -> {
            this.activity.recommendations = found;
            this.activity.updateRecommendations();
        });
    }
}
