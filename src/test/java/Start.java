import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.musicapp.player.main.core.base.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.dropbox.backup.DropboxBackup;
import app.media.crawl.LoaderManager;
import app.media.download.DownloadServiceTest;
import app.net.fetch.ApiFetcher;
import app.net.fetch.OnlineSearchActivityTest;
import app.player.license.LicenseManager;
import catalogue.CatalogueServer;
import crawler.CrawlerServer;
import f.a.a.a.a.a.u.captcha.CaptchaHandlerRegistry;
import media.MediaHost;
import app.player.AppBase;
import drive.DriveServer;
import dropbox.DropboxServer;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.octya.wrcnx.GoogleDrive;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: does the host's part. With a few songs on the device (the stand-in
 * MediaStore), it starts LaunchActivity as Android would, follows the intent it fires to
 * MainActivity and starts the playback service it asks for. It prints what the library loaded,
 * then, as a user would, opens the tracks page and taps the first song, and writes a picture of
 * the screen, with the player bar showing that song, to target/start.png. The backup screen's
 * Dropbox and Google Drive calls go to the stand-in servers, over target/dropbox and target/drive.
 * Online search asks the stand-in catalogue (stubs/catalogue/catalogue.tsv), whose songs'
 * pages and files the stand-in media host serves from target/media; links are resolved by the
 * stand-in crawler, and downloads go to target/downloads. It prints what a search for "quiet" finds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception {
        final DropboxServer cloud = new DropboxServer(new File("target", "dropbox"));
        DropboxBackup.httpRequestor = cloud.requestor();
        final DriveServer drive = new DriveServer(new File("target", "drive"));
        drive.tokens.add("start");
        GoogleDrive.rootUrl = drive.rootUrl();
        GoogleDrive.requestInitializer = DriveServer.initializer("start");
        final MediaHost media = new MediaHost(new File("target", "media"));
        final CrawlerServer crawler = DownloadServiceTest.startCrawler();
        Songs.putOnDevice(RuntimeEnvironment.getApplication(), "Music/Morning/Ana/First Light/3", "Music/Evening/Ana/First Light/2", "Download/Rain/Ben/Weather/4");
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Robolectric.buildService(AppBase.PlayerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        final Intent next = shadowOf(launch).getNextStartedActivity();
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        final ApiFetcher fetcher = (ApiFetcher) CaptchaHandlerRegistry.getInstance().getCurrentHandler();
        final CatalogueServer catalogue = OnlineSearchActivityTest.startCatalogue(fetcher, new File("stubs/catalogue/catalogue.tsv"), media.url() + "page/");
        for (final String song : new String[]{"morning.wav", "evening.wav", "night.wav"}) {
            DownloadServiceTest.song(media.folder, song, 64000);
        }
        LicenseManager.getInstance().store.edit().putString("d_path", new File("target", "downloads").getAbsolutePath()).commit();
        fetcher.startQuery("quiet", 3);
        System.out.println("online search for quiet: " + fetcher.parseResponse(null).size() + " songs");
        System.out.println("library: " + App.instance.library.tracks.size() + " tracks, " + App.instance.library.albums.size() + " albums, "
                + App.instance.library.artists.size() + " artists, " + App.instance.library.folders.size() + " folders");
        final View screen = main.get().getWindow().getDecorView();
        main.get().pager.setCurrentItem(3, false);
        layout(screen);
        main.get().pages.getRenderer(false, 3).list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layout(screen);
        final Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cloud.stop();
        drive.stop();
        catalogue.stop();
        crawler.stop();
        media.stop();
    }

    private static void layout(final View screen) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }
}
