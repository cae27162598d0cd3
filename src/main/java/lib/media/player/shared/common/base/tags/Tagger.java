/*
 * Wraps jaudiotagger for one audio file at a time: load opens the file and keeps its audio file
 * and tag, the getters read that tag, and writeTags changes it and commits to the same file. The
 * getters and writeTags need a successful load first. Results are status codes, with 3 for
 * success.
 */
package lib.media.player.shared.common.base.tags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;

import app.player.ui.model.Track;

/**
 * Reads and writes an audio file's tags, embedded cover and lyrics (jaudiotagger).
 */
public class Tagger
{
    /**
     * A failed load can leave the previous file and tag in place, so check load's code before
     * using the getters.
     */
    private AudioFile file;
    private Tag tag;

    static {
        // These options are process-wide and set once when the class loads, before any Tagger
        // reads a file.
        TagOptionSingleton.getInstance().setAndroid(true);
        // WAV files are read from their ID3 chunk unless only an INFO chunk exists, and are saved
        // with both.
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_UNLESS_ONLY_INFO);
        TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_BOTH);
    }

    /** Opens a file's tags: 3 read, 1 not an audio file that can be read, 2 the file can't be opened. */
    public synchronized int load(final String path) {
        try {
            this.file = AudioFileIO.read(new File(path));
            // A file without tags gets a default one, so the getters also work on untagged files.
            this.tag = this.file.getTagOrCreateAndSetDefault();
            return 3;
        }
        catch (CannotReadException | InvalidAudioFrameException ex) {
            // A read failure on a file that can be read means a format that can't be parsed (1);
            // an unreadable file gives 2.
            return new File(path).canRead() ? 1 : 2;
        }
        catch (Exception ex) {
            return 2;
        }
    }

    public String getArtist() {
        return this.tag.getFirst(FieldKey.ARTIST);
    }

    public String getAlbum() {
        return this.tag.getFirst(FieldKey.ALBUM);
    }

    public String getTitle() {
        return this.tag.getFirst(FieldKey.TITLE);
    }

    public String getComposer() {
        return this.tag.getFirst(FieldKey.COMPOSER);
    }

    public String getGenre() {
        return this.tag.getFirst(FieldKey.GENRE);
    }

    public String getAlbumArtist() {
        return this.tag.getFirst(FieldKey.ALBUM_ARTIST);
    }

    public String getLyrics() {
        return this.tag.getFirst(FieldKey.LYRICS);
    }

    /** The embedded cover of the track, or null. */
    public Bitmap getCover(final String trackTitle) {
        final Artwork artwork = this.tag.getFirstArtwork();
        // Null when there is no artwork, and BitmapFactory also gives null for bytes it can't
        // decode.
        return artwork == null ? null : BitmapFactory.decodeByteArray(artwork.getBinaryData(), 0, artwork.getBinaryData().length);
    }

    /**
     * Writes the tags, the lyrics and the cover to the loaded file: 3 once written, else 2. The
     * library's track takes the new title.
     */
    public synchronized int writeTags(final Track track, final String album, final String artist, final String albumArtist, final String title,
                                      final String composer, final String genre, final String lyrics, final Bitmap cover) {
        try {
            this.tag.setField(FieldKey.ALBUM, album);
            this.tag.setField(FieldKey.ARTIST, artist);
            this.tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
            this.tag.setField(FieldKey.TITLE, title);
            this.tag.setField(FieldKey.COMPOSER, composer);
            this.tag.setField(FieldKey.GENRE, genre);
            this.tag.setField(FieldKey.LYRICS, lyrics);
            if (cover != null) {
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                cover.compress(Bitmap.CompressFormat.PNG, 100, png);
                final Artwork artwork = ArtworkFactory.getNew();
                artwork.setBinaryData(png.toByteArray());
                artwork.setMimeType("image/png");
                // Picture type 3 is the ID3 front cover.
                artwork.setPictureType(3);
                // Existing artwork is removed first, so the new cover replaces it instead of
                // adding a second picture.
                this.tag.deleteArtworkField();
                this.tag.setField(artwork);
            }
            // Only commit writes to disk; until then the changes live in the tag object.
            this.file.commit();
        }
        catch (Exception ex) {
            // Any failure, whether in a field or in the write, returns 2 and leaves the track
            // untouched.
            ex.printStackTrace();
            return 2;
        }
        if (track != null) {
            // Title and name both take the new title, but only after the file was written.
            track.title = title;
            track.name = title;
        }
        return 3;
    }
}
