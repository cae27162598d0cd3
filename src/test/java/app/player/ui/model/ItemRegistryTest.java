/*
 * Checks the shared ItemRegistry on its own, with hand-built items: ids found by file path,
 * container, pending and cached states, interrupt rules, and library look-ups that fail.
 */
package app.player.ui.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.music.db.MediaSource;
import app.player.model.FeedItem;
import app.player.ui.track.BackupTrack;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ItemRegistryTest
{
    private final ItemRegistry registry = ItemRegistry.getInstance();

    @Test
    public void registeredFilesKeepTheirIdAndAreKnown() {
        // The registry comes from getInstance, so the path is made unique with System.nanoTime to
        // be sure it is new to it.
        final BackupTrack recording = new BackupTrack(0, "Take", "/rec/take-" + System.nanoTime() + ".wav");
        assertFalse(this.registry.contains(recording));
        // The first find registers the path with 1000, and a later find for the same path returns
        // that id, not the 2000 passed.
        assertEquals(1000L, this.registry.find(1000L, recording.path));
        assertEquals(1000L, this.registry.find(2000L, recording.path));
        assertTrue(this.registry.contains(recording));
        assertFalse(this.registry.contains(null));
        // A Playlist counts as a container, but an Album doesn't.
        assertTrue(this.registry.isContainer(new Playlist(1, "Walk")));
        assertFalse(this.registry.isContainer(new Album(1, "Light", "Ana")));
    }

    @Test
    public void onlineItemsArePendingWhileDownloadingThenCached() {
        final FeedItem online = new FeedItem(3, "Live", null, null);
        final BackupTrack local = new BackupTrack(1, "Local", "/m/local.mp3");
        // State 4 makes an online item pending and locked; state 2 makes it cached and neither. A
        // local track is neither cached nor pending.
        online.state = 4;
        assertTrue(this.registry.isPending(online) && this.registry.isLocked(online));
        assertFalse(this.registry.isCached(online));
        online.state = 2;
        assertTrue(this.registry.isCached(online));
        assertFalse(this.registry.isPending(online) || this.registry.isLocked(online));
        assertFalse(this.registry.isCached(local) || this.registry.isPending(local));
        // The online item can't be interrupted even once cached, while a local track or null can.
        assertFalse(this.registry.canInterrupt(online));
        assertTrue(this.registry.canInterrupt(local) && this.registry.canInterrupt(null));
    }

    @Test
    public void libraryLookUpsAnswerNullWhenTheyFail() {
        final BackupTrack local = new BackupTrack(42, "Local", "/m/local.mp3");
        App.instance.library.tracks.add(local);
        // getTrack matches by id alone: a bare track with id 42 finds the library's entry, and id
        // 43 gives null.
        assertSame(local, this.registry.getTrack(new BackupTrack(42, null, null)));
        assertNull(this.registry.getTrack(new BackupTrack(43, null, null)));
        // An item that matches nothing in the library gives an empty list, but a playlist looked
        // up in a fresh MediaSource gives null.
        assertEquals(0, this.registry.getTracks(new MediaItem(2, 99, "Nobody"), App.instance.library).size());
        assertNull(this.registry.getTracks(new Playlist(1, "Walk"), new MediaSource()));
    }
}
