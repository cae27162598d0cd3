/*
 * Edits the tags of one audio file and keeps the app's library in step with the result. onCreate
 * takes the file path from the launching intent. It then either reads artist, album, title,
 * composer, genre, album artist and cover through a Tagger on a worker thread, or restores them
 * from the saved Bundle and a retained DataFragment, and updateViews copies them into the edit
 * fields. A TagWatcher on each field writes every edit back into the matching string field, and
 * saveTags writes those strings on a worker thread. After a successful write, saveTags moves or
 * renames the track's entries in the library's album and artist lists and refreshes the cached
 * cover. Picked images come back through onActivityResult and an image load queue that posts
 * UPDATE_COVER to handleMessage, and RecommendationAdapter lists recommended covers whose tags can
 * be applied from a dialog.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zz.invenio.carmen.R;

import audio.tagging.access.impl.TaggerProvider;
import app.audio.editor.dialog.CloseActivityListener;
import app.image.ImageLoadQueue;
import app.music.db.MediaSource;
import app.player.AppBase;
import app.player.ui.model.Album;
import app.player.ui.model.Artist;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.dialog.AlertDialogBuilder;
import lib.media.player.shared.common.base.cover.CoverCache;
import lib.media.player.shared.common.base.lyrics.LyricsDialog;
import lib.media.player.shared.common.base.tags.CancelListener;
import lib.media.player.shared.common.base.tags.DataFragment;
import lib.media.player.shared.common.base.tags.PickImageListener;
import lib.media.player.shared.common.base.tags.RecommendationApplyListener;
import lib.media.player.shared.common.base.tags.Tagger;
import app.player.util.AppConfig;
import lib.media.player.shared.common.base.util.RecommendationFinder;
import app.player.util.Toaster;

import java.util.ArrayList;
import java.util.Objects;

import org.almenex.client.player.mobile.core.ui.RtlSupport;

import music.player.app.android.client.core.view.widget.edit.CustomEditText;
import player.image.ImageLoader;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * Serves as the click listener for the lyrics, save and image buttons, and as the Handler.Callback
 * that receives decoded cover bitmaps from the image load queue.
 */
public class TagEditorActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

   /**
    * Read by updateRecommendations and RecommendationAdapter. A null or empty list makes
    * updateRecommendations show a dialog instead of the thumbnail row.
    */
   public ArrayList<RecommendationFinder.Recommendation> recommendations;
   /**
    * Found or added under the tag "data" in onCreate. Its cover field carries the cover bitmap
    * across a recreation of the activity, because the bitmap is never put in the Bundle.
    */
   public DataFragment dataFragment;
   /**
    * Current tag values. They are filled from the file or the saved Bundle, overwritten by
    * TagWatcher on every edit, and written to the file by saveTags.
    */
   public String albumArtist, artist, composer, album, title, genre;
   /**
    * Album and artist as last read from or written to the file. saveTags compares against them to
    * decide whether library entries must be remapped. They stay null until a fresh load succeeds.
    */
   public String originalAlbum, originalArtist;
   public CustomEditText artistField;
   public CustomEditText albumArtistField;
   public CustomEditText albumField;
   public CustomEditText titleField;
   public CustomEditText composerField;
   public CustomEditText genreField;
   /**
    * Taken from the intent extra "path". It is used to load the file, to look up the library
    * track, and to compare against the track the player currently holds.
    */
   public String filePath;
   public Tagger tagger;
   /**
    * Cover that saveTags writes with the tags. It is null when no cover was read and none was
    * picked.
    */
   public Bitmap coverBitmap;
   public RecyclerView recommendedList;
   public ImageView lyricsToggle, lyricsAdd;
   public EditText lyricsText;
   /**
    * Set by handleLoadError for code 2, so that Back only finishes the activity instead of going
    * through the base class.
    */
   public boolean closeOnBack = false;
   public ImageView titleImage;
   /**
    * Library track for filePath. updateViews and the remapping in saveTags skip their
    * track-dependent steps when it is null.
    */
   public Track track;

   /**
    * Value of Message.what that the image request posts back; handleMessage reacts to no other
    * value.
    */
   private static final int UPDATE_COVER = 5;
   public static final int DEFAULT_ARG = 0;

   /**
    * The Handler is built in onActivityResult on the main thread, so this runs on the main thread
    * and may touch views. Returning false leaves any other message unhandled.
    */
   @Override
   public boolean handleMessage(Message msg) {
      switch (msg.what) {
         case UPDATE_COVER:
            // A picked image that can't be decoded leaves the cover as it was.
            if (msg.obj != null) {
               // The bitmap is stored as well as shown, so a later save writes the picked image
               // into the file.
               coverBitmap = (Bitmap) msg.obj;
               titleImage.setImageBitmap(coverBitmap);
               return true;
            }
            break;
      }

      return false;
   }

   /**
    * Only action code 3 starts a save; every other code is ignored.
    */
   @Override
   public void onActionSelected(int actionCode) {
      if (actionCode == 3) {
         saveTags();
      }
   }

   /**
    * Request code 147 is the image pick. Only a RESULT_OK answer queues the returned Uri for
    * decoding; any other result is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      switch (requestCode) {
         case 147:
            if (resultCode == RESULT_OK) {
               Uri imagePath = data.getData();
               ImageLoadQueue queue = ImageLoader.getQueue();
               // ImageRequest is an inner class of the queue, so it is created on the queue
               // instance. It carries a Handler bound to this activity and UPDATE_COVER, which
               // routes the decoded bitmap back to handleMessage. requireNonNull throws at once if
               // there is no queue.
               ImageLoadQueue.ImageRequest request = Objects.requireNonNull(queue)
                       .new ImageRequest(imagePath, new Handler(this), track, R.drawable.icr_abtgk,
                       UPDATE_COVER);
               queue.requests.add(request);
            }
            break;
      }
   }

   /**
    * After a code-2 load error, Back just finishes. Otherwise the base class handles it.
    */
   @Override
   public void onBackPressed() {
      if (closeOnBack) finish();
      else super.onBackPressed();
   }

   /**
    * Dispatches on view id for the lyrics add button, the lyrics toggle, the save button and the
    * image upload button. Any other id does nothing.
    */
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.lyrics_add:
            // The same helper is called from updateViews with false as the last argument; here it
            // gets true.
            LyricsDialog.helper.show(this, track, tagger, true);
            break;
         case R.id.lyrics_open_clos_btn:
            // Collapses or expands the lyrics text and swaps the toggle icon between the same two
            // drawables that showLyrics chooses from, so both places stay consistent.
            if (lyricsText.getVisibility() == View.VISIBLE) {
               lyricsText.setVisibility(View.GONE);
               lyricsToggle.setImageResource(R.drawable.rdowrwib_klaryakcn_bcoeao__d);
            }
            else {
               lyricsText.setVisibility(View.VISIBLE);
               lyricsToggle.setImageResource(R.drawable.y_ol_dkepau_ai_okccrwabrbr);

            }
            break;
         case R.id.save:
            saveTags();
            break;
         case R.id.upload_image_button_tageditor:
            // Asks whether to pick an image. The positive button goes to PickImageListener and the
            // negative to CancelListener, both given this activity.
            final AlertDialogBuilder alert = new AlertDialogBuilder(this);
            alert.setTitle(getLocalizedString(R.string.etagrdtltmim_ugaale_bolir_of_t_));

            alert.setPositiveButton(getLocalizedString(R.string.acm_itlnnaecai_tci_o_gls_lolbooedalget),
                    new PickImageListener(this));
            alert.setNegativeButton(getLocalizedString(R.string.s_biotolgogancltridnenitne_a_eetlmacte__i),
                    new CancelListener(this));
            showDialog(alert);
            break;
      }
   }

   /**
    * Theme, window feature and layout direction are set before super.onCreate and setContentView.
    * requestWindowFeature must come before content is set, or the framework throws.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      screenName = "TE";

      setTheme(App.instance.getThemeResId());

      requestWindowFeature(Window.FEATURE_NO_TITLE);

      Window w = getWindow();
      if (RtlSupport.isEnabled()) {
         View decorView = w.getDecorView();
         decorView.setLayoutDirection(RtlSupport.isRtl()
                 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
      }

      super.onCreate(savedInstanceState);
      if (finished) return; //If we're closing return immediately

      setContentView(R.layout.tag_editor);

      // When checkFile(false) fails, showNoFile runs and nothing below executes. dataFragment and
      // every view field then stay null, which is why onSaveInstanceState and updateViews check
      // for null.
      if (!checkFile(false)) showNoFile();
      else {

         final Toolbar toolbar;
         toolbar = findViewById(R.id.toolbar);
         setSupportActionBar(toolbar);

         final ActionBar bar = getSupportActionBar();
         if (bar != null) {

            float density = getResources().getDisplayMetrics().density;

            Drawable icBack = ContextCompat.getDrawable(this, R.drawable.cmakec_nu_ib);
            // Only theme type 6 tints the back arrow, by multiplying it with the accent color.
            if (app.theme.type == 6) icBack.setColorFilter(
                    app.theme.accentColor, PorterDuff.Mode.MULTIPLY);

            // Mirror the back arrow for right-to-left layouts
            if (RtlSupport.isEnabled() && RtlSupport.isRtl()) {
               // The bounds are captured once, before wrapping. The pivot is half their size, e.g.
               // 24,24 for a 48 by 48 drawable. width()/2 is integer division, so odd sizes round
               // down.
               final Rect bounds = icBack.getBounds();
               icBack = new LayerDrawable(new Drawable[] { icBack }) {
                  @Override
                  public void draw(Canvas canvas) {
                     canvas.save();
                     // Rotating 180 degrees about the centre reverses the arrow. save and restore
                     // keep the rotation from affecting anything drawn on the canvas afterwards.
                     canvas.rotate(180f, bounds.width() / 2, bounds.height() / 2);
                     super.draw(canvas);
                     canvas.restore();
                  }
               };
            }

            bar.setHomeAsUpIndicator(icBack);
            bar.setDisplayHomeAsUpEnabled(true);
         }

         //Add the title scrim
         View scrim = findViewById(R.id.title_scrim);
         // The gradient runs bottom to top: the theme's primary color at alpha 180 of 255, then
         // black at alpha 120, then fully transparent at the top.
         int color = app.theme.primaryColor;
         // Only the alpha of the primary color is replaced. For example, 0xFF3366CC becomes
         // 0xB43366CC, since 180 is 0xB4.
         color = Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
         int midColor = Color.argb(120, 0, 0, 0);
         int finalColor = Color.argb(0, 0, 0, 0);
         scrim.setBackground(
                 new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color, midColor, finalColor }));

         Intent in = getIntent();
         AppConfig.getInstance();
         filePath = in.getStringExtra("path");
         // May be null for a file the library does not hold. updateViews and the album and artist
         // remapping then skip their track steps.
         track = app.library.getTrack(filePath);

         // This one tagger instance loads the file, reads the cover, is handed to the lyrics
         // helper and writes the tags, so all of these act on whatever file was last loaded into
         // it.
         tagger = TaggerProvider.get();

         titleImage = findViewById(R.id.im_toolbar_title);
         titleImage.setContentDescription(getLocalizedString(R.string.lheiteclrapetd_lo));

         artistField = findViewById(R.id.tag_artist);
         // Each watcher is given its own field, so afterTextChanged can route the text by that
         // field's view id.
         artistField.addTextChangedListener(new TagWatcher(artistField));

         albumField = findViewById(R.id.tag_album);
         albumField.addTextChangedListener(new TagWatcher(albumField));

         albumArtistField = findViewById(R.id.tag_album_artist);
         albumArtistField.addTextChangedListener(new TagWatcher(albumArtistField));

         titleField = findViewById(R.id.tag_title);
         titleField.addTextChangedListener(new TagWatcher(titleField));

         composerField = findViewById(R.id.tag_composer);
         composerField.addTextChangedListener(new TagWatcher(composerField));

         genreField = findViewById(R.id.tag_genre);
         genreField.addTextChangedListener(new TagWatcher(genreField));

         Button saveButton = findViewById(R.id.save);
         saveButton.setTextColor(App.instance.theme.textColor);
         saveButton.setText(getLocalizedString(R.string.sa_tavstgen_b));
         saveButton.setOnClickListener(this);

         recommendedList = findViewById(R.id.recommended_images);
         // Horizontal row of cover thumbnails. It has no adapter until updateRecommendations finds
         // a non-empty list.
         recommendedList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

         lyricsToggle = findViewById(R.id.lyrics_open_clos_btn);
         lyricsToggle.setOnClickListener(this);
         lyricsToggle.setColorFilter(App.instance.theme.iconTint);

         lyricsAdd = findViewById(R.id.lyrics_add);
         lyricsAdd.setOnClickListener(this);
         lyricsAdd.setColorFilter(App.instance.theme.iconTint);

         lyricsText = findViewById(R.id.lyrics_text);

         TextView tv = findViewById(R.id.info_text);
         tv.setText(getLocalizedString(R.string.stlbtepor__uoabtr_m_danoupulrfsa));
         artistField.setHint(getLocalizedString(R.string.loc_etriaahtrpslde));
         albumArtistField.setHint(getLocalizedString(R.string.lluthelo_isacdaet_prrmab));
         albumField.setHint(getLocalizedString(R.string.lhelbmcurapead_lo));
         titleField.setHint(getLocalizedString(R.string.lheiteclrapetd_lo));
         composerField.setHint(getLocalizedString(R.string.elroeo_alrcshdmecppo));
         genreField.setHint(getLocalizedString(R.string.lheenecrrapegd_lo));
         tv = findViewById(R.id.lyrics_title_text);
         tv.setText(getLocalizedString(R.string.nrsmcul_yie));

         FragmentManager fm = getSupportFragmentManager();
         // Looking the fragment up by tag first reuses one that survived a recreation, and that
         // reused fragment still holds the cover.
         dataFragment = (DataFragment) fm.findFragmentByTag("data");

         //if null, we haven't created the fragment. So then create it
         if (dataFragment == null) {
            dataFragment = new DataFragment();
            // Added without a container, under the same tag the lookup above uses.
            fm.beginTransaction().add(dataFragment, "data").commit();
         }

         if (savedInstanceState == null) { // get tags from file
            startLoading();

            // Reading tags does file work, so it runs on a new thread. Views are touched only
            // through the runOnUiThread block below.
            Runnable loadData = new Runnable() {
               @Override
               public void run() {
                  boolean result = true;
                  // Status 3 means the file was read. Any other value goes to handleLoadError,
                  // which shows something only for 1 and 2.
                  int loadStatus = tagger.load(filePath);

                  // 3 means the file could be read
                  if (loadStatus == 3) {
                     // Each tag is read in its own try block, so one failing field becomes the
                     // text "Can't read field" while the others still load.
                     try {
                        artist = tagger.getArtist();
                     } catch (Exception e) {
                        e.printStackTrace();
                        artist = "Can't read field";
                     }
                     try {
                        album = tagger.getAlbum();
                     } catch (Exception e) {
                        e.printStackTrace();
                        album = "Can't read field";
                     }

                     try {
                        title = tagger.getTitle();
                     } catch (Exception e) {
                        e.printStackTrace();
                        title = "Can't read field";
                     }

                     try {
                        composer = tagger.getComposer();
                     } catch (Exception e) {
                        e.printStackTrace();
                        composer = "Can't read field";
                     }

                     try {
                        genre = tagger.getGenre();
                     } catch (Exception e) {
                        e.printStackTrace();
                        genre = "Can't read field";
                     }

                     try {
                        albumArtist = tagger.getAlbumArtist();
                     } catch (Exception e) {
                        e.printStackTrace();
                        albumArtist = "Can't read field";
                     }

                     try {
                        // The cover lookup passes the title of the library track found for
                        // filePath. Any exception leaves the cover null.
                        coverBitmap = tagger.getCover(App.instance.library.getTrack(filePath).title);
                     } catch (Exception e) {
                        coverBitmap = null;
                        e.printStackTrace();
                     } finally {
                        // Set in finally so a failed cover read still records them. Only a
                        // successful load gets here, so they stay null after a failed load.
                        originalAlbum = album;
                        originalArtist = artist;
                     }
                  }
                  else {
                     handleLoadError(loadStatus);
                     result = false;
                  }

                  // Views are filled and recommendations searched only after a successful load.
                  // The UI update is posted to the main thread, while the search continues on this
                  // worker thread.
                  if (result) {
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           updateViews();
                           hideProgress();
                        }
                     });
                     // run() is called directly, so the recommendation search blocks this worker
                     // thread, not the UI.
                     new RecommendationFinder(TagEditorActivity.this).run();
                  }
               }
            };
            new Thread(loadData).start();
         }
         else {
            // The restore path takes the cover from the retained fragment and the tags from the
            // Bundle. The file is reread only when no cover was kept.
            coverBitmap = dataFragment.cover;

            //if the bitmap is null, the album image isn't available so load it
            if (coverBitmap == null) {
               // This load runs on the main thread and serves only to read the cover; the tag
               // strings still come from the Bundle.
               int loadStatus = tagger.load(filePath);

               if (loadStatus == 3) try {
                  coverBitmap = tagger.getCover(track.title);
               } catch (Exception e) {
                  coverBitmap = null;
                  e.printStackTrace();
               }
               else handleLoadError(loadStatus);
            }

            //retrieve the tags
            artist = savedInstanceState.getString("artist", "");
            // A missing key falls back to an empty string. updateViews then replaces an empty
            // artist or title with the track's own value.
            album = savedInstanceState.getString("album", "");
            title = savedInstanceState.getString("song_title", "");
            composer = savedInstanceState.getString("composer", "");
            genre = savedInstanceState.getString("genre", "");
            albumArtist = savedInstanceState.getString("album_artist", "");

            //update the views
            updateViews();
         }

         // findViewById returns null when the layout has no such button, so the listener is set
         // only if it exists.
         FloatingActionButton fab = findViewById(R.id.upload_image_button_tageditor);
         if (fab != null) fab.setOnClickListener(this);
      }
   }

   /**
    * Returning true shows the menu. The done icon is tinted with the accent color using SRC_IN,
    * which keeps the icon's shape and replaces its color.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.done_menu, menu);

      // Filter the done icon with the custom color
      menu.findItem(R.id.done_item).getIcon().setColorFilter(app.theme.accentColor,
              PorterDuff.Mode.SRC_IN);
      menu.findItem(R.id.done_item).setTitle(getLocalizedString(R.string.tsebvtno_au));

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Home closes the editor and done saves. In both cases the item is still passed to the base
      // class.
      if (item.getItemId() == android.R.id.home) finish();
      else if (item.getItemId() == R.id.done_item) saveTags();

      return super.onOptionsItemSelected(item);
   }

   /**
    * Tags go into the Bundle and the bitmap into the retained fragment. After showNoFile,
    * dataFragment is null and the tag strings are saved as null.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      //Keep the bitmap in the data fragment; the screen without a file has none
      if (dataFragment != null) dataFragment.cover = coverBitmap;

      //Store the tags
      outState.putString("artist", artist);
      outState.putString("album", album);
      outState.putString("song_title", title);
      outState.putString("composer", composer);
      outState.putString("genre", genre);
      outState.putString("album_artist", albumArtist);

      super.onSaveInstanceState(outState);
   }

   /**
    * An empty text, or one equal to the localized no-lyrics string, counts as no lyrics. Then only
    * the add button shows, and a toast appears if showMessage is set. Otherwise showMessage
    * decides whether the text starts expanded, with a matching toggle icon.
    */
   public void showLyrics(String lyrics, boolean showMessage) {
      if (lyrics.isEmpty() || lyrics.equals(getLocalizedString(R.string.tyeacaarn_ibsoilvll_))) {
         lyricsAdd.setVisibility(View.VISIBLE);
         lyricsToggle.setVisibility(View.GONE);
         lyricsText.setVisibility(View.GONE);

         if (showMessage) Toaster.make(this,
                 getLocalizedString(R.string.tyeacaarn_ibsoilvll_), 1).show();
      }
      else {
         // Only the add button's icon changes here; its visibility is left as it was.
         lyricsAdd.setImageResource(R.drawable._erahrk_lfseccbi);
         lyricsToggle.setVisibility(View.VISIBLE);
         lyricsToggle.setImageResource(showMessage ? R.drawable.y_ol_dkepau_ai_okccrwabrbr
                 : R.drawable.rdowrwib_klaryakcn_bcoeao__d);
         lyricsText.setText(lyrics);
         lyricsText.setVisibility(showMessage ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Copies the current values into the toolbar title, the cover image and the edit fields. It
    * touches views, so it must run on the UI thread: the loader posts it there, and the restore
    * path calls it directly from onCreate.
    */
   public final void updateViews() {
      if (getSupportActionBar() != null && track != null) {
         // An empty artist or title falls back to the library track's values. For example, an
         // empty artist tag shows the track's artist both in the title and in the field.
         if (artist == null || artist.equals("")) artist = track.artist;
         if (title == null || title.equals("")) title = track.title;

         final CollapsingToolbarLayout appBar;
         appBar = findViewById(R.id.collapsing_toolbar);

         // The collapsing title reads "artist - title", e.g. "A - B" for artist A and title B.
         appBar.setTitle(artist + " - " + title);

         if (RtlSupport.isEnabled() && RtlSupport.isRtl()) {
            appBar.setCollapsedTitleGravity(Gravity.END);
            appBar.setExpandedTitleGravity(Gravity.END | Gravity.BOTTOM);
         }
      }

      //Load the cover art
      if (coverBitmap != null) {
         titleImage.setImageBitmap(coverBitmap);
         titleImage.setScaleType(ImageView.ScaleType.FIT_XY);

         // The info text is hidden only when a cover exists; otherwise it stays as set in
         // onCreate.
         View view = findViewById(R.id.info_text);
         view.setVisibility(View.GONE);
      }
      else try {
         titleImage.setImageResource(2131231212);
         titleImage.setScaleType(ImageView.ScaleType.FIT_XY);
      } catch (OutOfMemoryError e) {
         System.gc();
         titleImage.setImageResource(R.drawable._lmepruabewvi);
         titleImage.setScaleType(ImageView.ScaleType.FIT_XY);
      }
      // Each setText fires that field's TagWatcher, which stores the same text back. A null value
      // is shown as empty text, so the watcher turns that string field into "".
      if (artistField != null) artistField.setText(artist);
      if (albumField != null) albumField.setText(album);
      if (albumArtistField != null) albumArtistField.setText(albumArtist);
      if (titleField != null) titleField.setText(title);
      if (composerField != null) composerField.setText(composer);
      if (genreField != null) genreField.setText(genre);
      // Runs on every updateViews, including the restore path, so the lyrics section is refreshed
      // whenever the views are.
      LyricsDialog.helper.show(this, track, tagger, false);
   }

   // Shows the recommended covers, or a dialog when there are none
   public final void updateRecommendations() {
      if (recommendations == null || recommendations.size() <= 0) {
         hideProgress();
         // No dialog is shown once the activity is finishing.
         if (!isFinishing()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(
                    getLocalizedString(R.string._odngmc_leeuishottifa_tdalno_));
            builder.setMessage(
                    getLocalizedString(R.string.mtpic_igdth_lauaecnak_dosg_));
            builder.cancelable = true;
            builder.setNegativeButton(getLocalizedString(R.string.nuoe_ctbtalnc), null);
            showDialog(builder);
         }
      }
      else {
         // The adapter reads recommendations directly, so it shows the list as it stands when the
         // adapter is bound.
         RecommendationAdapter adapter = new RecommendationAdapter();
         recommendedList.setAdapter(adapter);
         recommendedList.setVisibility(View.VISIBLE);
         hideProgress();
      }
   }

   /**
    * Code 1 shows the unreadable screen. Code 2 sets closeOnBack and shows a non-cancelable error
    * dialog whose button closes the activity. Other codes only hide the progress. The UI work is
    * posted with runOnUiThread, so both the load thread and the save thread can call this.
    */
   public void handleLoadError(int code) {
      hideProgress();
      final int errorCode = code;
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (errorCode == 1)
               TagEditorActivity.this.showUnreadable();
            else if (errorCode == 2) {
               closeOnBack = true;

               if (!isFinishing()) {
                  AlertDialogBuilder alert = new AlertDialogBuilder(TagEditorActivity.this);
                  alert.setTitle(getLocalizedString(R.string.rrero));
                  alert.setMessage(getLocalizedString(R.string.eoa_i_iodgtl_rargtsred));
                  alert.cancelable = false;
                  alert.setNegativeButton(getLocalizedString(R.string.nuoe_ctbtalnc),
                          new CloseActivityListener(TagEditorActivity.this));
                  showDialog(alert);
               }
            }
         }
      });
   }

   /**
    * Shows progress, reloads the player when the edited file is the playing one, then writes every
    * tag plus the lyrics text and cover on a worker thread. A result of 3 updates the library
    * lists and cover cache on the UI thread; any other result goes to handleLoadError.
    */
   public final void saveTags() {
      showProgress(getLocalizedString(R.string.oria_sripnvgldo_esgasg));

      AppBase.PlayerService pService = App.instance.playerService;

      MediaItem current = pService.getTrack();
      // The player's item is compared with filePath by path; reload is called only on a match,
      // before the write starts.
      if (current != null && current.path.equals(filePath)) pService.reload();

      //perform the saving of the tags
      new Thread(new Runnable() {
         @Override
         public void run() {
            // Starts at 2, so an exception from writeTags is reported like code 2: an error
            // dialog, and Back then closes the activity.
            int result = 2;

            try {
               result = tagger.writeTags(track, album, artist, albumArtist, title, composer, genre,
                       lyricsText.getText().toString(), coverBitmap);
            } catch (Exception ignored) {}
            hideProgress();

            // Changes to the library lists and the cover cache are posted to the UI thread.
            if (result == 3) runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  //Remap the album/artists with the new tags
                  boolean foundAlbum = false;
                  boolean foundArtist = false;
                  MediaItem currentAlbum = null, currentArtist = null;

                  MediaSource library = App.instance.library;

                  // originalAlbum is set only when tags are loaded fresh from the file, so it
                  // stays null after a failed load or a restore from saved state, and then the
                  // album lists are left untouched. The track takes the new name before the loop
                  // so the name comparison below uses it.
                  // A track missing from the library has no entries to remap.
                  if (track != null && originalAlbum != null && !originalAlbum.equals(album)) {
                     track.album = album;
                     int index = 0;
                     ArrayList<Album> albums = library.albums;
                     // Collects every album id, so a new entry can be given an id above all of
                     // them.
                     long[] ids = new long[albums.size()];
                     // Kept because the loop may overwrite track.albumId with the matching album's
                     // id before the old album has been reached.
                     final long oldAlbumId = track.albumId;
                     // The first album whose name matches the new one gains the track and gives it
                     // its id. currentAlbum is the track's old album.
                     for (Album g : albums) {
                        ids[index] = g.id;

                        if (!foundAlbum && g.name.equals(track.album)) {
                           g.count++;
                           track.albumId = g.id;
                           foundAlbum = true;
                        }
                        // Matching uses oldAlbumId rather than track.albumId, since the latter may
                        // already point at the new album.
                        if (currentAlbum == null && ids[index] == oldAlbumId) currentAlbum = g;
                        index++;
                     }

                     if (foundAlbum) {
                        //Another album already has this name, so the track leaves its old album
                        if (currentAlbum.count == 1) library.albums.remove(currentAlbum);
                        else currentAlbum.count--;
                     }
                     else if (currentAlbum == null || currentAlbum.count != 1) {
                        //We need to create a new album entry, with an id of its own; the old album
                        //keeps its other tracks
                        if (currentAlbum != null) currentAlbum.count--;
                        // The new id is one more than the largest existing id, or the current id
                        // if that is larger. For example, ids 3, 7 and 5 with albumId 5 give 8.
                        for (long id : ids) track.albumId = Math.max(track.albumId, id + 1);
                        Album newAlbum =
                                new Album(track.albumId, track.album, track.artist);
                        newAlbum.count = 1;

                        // The entry is placed at the index BinarySearch().find returns, with 0 as
                        // the third argument here and 2 for artists. The list is not re-sorted
                        // afterwards.
                        int insertIndex =
                                library.new BinarySearch().find(newAlbum, library.albums, 0);
                        library.albums.add(insertIndex, newAlbum);
                     }
                     else {
                        //The old album held only this track, just rename it
                        currentAlbum.name = track.album;
                     }
                  }

                  // Mirrors the album remapping: the same gate on originalArtist, the same name
                  // search and new-id rule. Here an old artist holding only this track is renamed
                  // in place before a new entry is considered.
                  if (track != null && originalArtist != null && !originalArtist.equals(artist)) {
                     int index = 0;
                     ArrayList<Artist> artists = library.artists;
                     track.artist = artist;
                     long[] ids = new long[artists.size()];
                     // Saved for the same reason as oldAlbumId: track.artistId may change inside
                     // the loop.
                     final long oldArtistId = track.artistId;
                     for (Artist l : artists) {
                        ids[index] = l.id;
                        if (!foundArtist && l.name.equals(track.artist)) {
                           l.count++;
                           track.artistId = l.id;
                           foundArtist = true;
                        }
                        if (currentArtist == null && ids[index] == oldArtistId) {
                           currentArtist = l;
                        }
                        index++;
                     }

                     if (foundArtist) {
                        //Another artist already has this name, so the track leaves its old artist
                        if (currentArtist.count == 1) library.artists.remove(currentArtist);
                        else currentArtist.count--;
                     }
                     else if (currentArtist != null && currentArtist.count == 1) {
                        //The old artist held only this track, just rename it
                        currentArtist.name = track.artist;
                     }
                     else {
                        //We need to create a new artist entry, with an id of its own; the old artist
                        //keeps its other tracks
                        if (currentArtist != null) currentArtist.count--;
                        // For example, artist ids 1, 2 and 9 with artistId 2 give a new id of 10.
                        for (long id : ids) track.artistId = Math.max(track.artistId, id + 1);
                        Artist newArtist =
                                new Artist(track.artistId, track.artist);
                        newArtist.count = 1;

                        int insertIndex = library.new BinarySearch().find(newArtist,
                                library.artists, 2);
                        library.artists.add(insertIndex, newArtist);
                     }
                  }

                  // The next save compares against what this one wrote.
                  originalAlbum = album;
                  // Set together with originalAlbum, so the next save compares against the artist
                  // this save wrote.
                  originalArtist = artist;

                  // originalAlbum now equals album, so the old cached cover is removed whenever
                  // album is non-null, before the current cover is put in.
                  if (coverBitmap != null && track != null) {
                     if (originalAlbum != null) CoverCache.getInstance().remove(track);
                     CoverCache.getInstance().put(track, coverBitmap, true);
                  }

                  //Let the caller know the tags were saved
                  Intent go = new Intent();
                  // The result intent carries no extras; RESULT_OK alone tells the caller the save
                  // succeeded.
                  setResult(RESULT_OK, go);
               }
            });
            else TagEditorActivity.this.handleLoadError(result);
         }
      }).start();
   }

   /**
    * Inner class, so it reads the activity's recommendations and recommendedList directly. One
    * adapter instance is the click listener for every row.
    */
   public class RecommendationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
           implements View.OnClickListener {

      @Override
      public int getItemCount() {
         // recommendations is non-null here, because updateRecommendations sets an adapter only
         // for a non-empty list.
         return recommendations.size();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         final ThumbViewHolder tvHolder = (ThumbViewHolder) holder;
         final RecommendationFinder.Recommendation r = recommendations.get(position);
         tvHolder.thumbnail.setImageBitmap(r.cover);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
         final Context c = group.getContext();
         LayoutInflater inflater = LayoutInflater.from(c);
         View view = inflater.inflate(R.layout.cover_image_item, group, false);

         // The adapter itself listens to each row, and onClick recovers the row's position from
         // the clicked view.
         view.setOnClickListener(this);
         return new ThumbViewHolder(view);
      }

      @Override
      public void onClick(View v) {
         final int itemPosition = recommendedList.getChildAdapterPosition(v);
         final RecommendationFinder.Recommendation rec = recommendations.get(itemPosition);

         // Ask which of the recommended tags to apply
         View dialogView = LayoutInflater.from(TagEditorActivity.this).inflate(
                 R.layout.tag_recommend_item, null);
         ImageView imTitle = dialogView.findViewById(R.id.im_title);
         imTitle.setImageBitmap(rec.cover);

         LinearLayout trackHolder = dialogView.findViewById(R.id.track_holder);
         LinearLayout artistHolder = dialogView.findViewById(R.id.artist_holder);
         LinearLayout albumHolder = dialogView.findViewById(R.id.album_holder);
         LinearLayout genreHolder = dialogView.findViewById(R.id.genre_holder);

         final CheckBox chbTrack = dialogView.findViewById(R.id.chbTrack);
         final CheckBox chbArtist = dialogView.findViewById(R.id.chbArtist);
         final CheckBox chbAlbum = dialogView.findViewById(R.id.chbAlbum);
         final CheckBox chbGenre = dialogView.findViewById(R.id.chbGenre);

         EditText etTrack = dialogView.findViewById(R.id.etTrack);
         etTrack.setHint(getLocalizedString(R.string.lheiteclrapetd_lo));
         EditText etArtist = dialogView.findViewById(R.id.etArtist);
         etArtist.setHint(getLocalizedString(R.string.loc_etriaahtrpslde));
         EditText etAlbum = dialogView.findViewById(R.id.etAlbum);
         etAlbum.setHint(getLocalizedString(R.string.lhelbmcurapead_lo));
         EditText etGenre = dialogView.findViewById(R.id.etGenre);
         etGenre.setHint(getLocalizedString(R.string.lheenecrrapegd_lo));
         // A row is offered only when the recommendation has a non-empty value that differs from
         // the current one. For example, a recommended title equal to title hides the title row.
         if (rec.title.isEmpty() || rec.title.equals(title)) trackHolder.setVisibility(View.GONE);
         else etTrack.setText(rec.title);

         if (rec.artist.isEmpty() || rec.artist.equals(artist)) artistHolder.setVisibility(View.GONE);
         else etArtist.setText(rec.artist);

         if (rec.album.isEmpty() || rec.album.equals(album)) albumHolder.setVisibility(View.GONE);
         else etAlbum.setText(rec.album);

         if (rec.genre.isEmpty() || rec.genre.equals(genre)) genreHolder.setVisibility(View.GONE);
         else etGenre.setText(rec.genre);

         final AlertDialogBuilder dialog = new AlertDialogBuilder(TagEditorActivity.this);
         dialog.setView(dialogView);
         // The recommendation and the four check boxes go to RecommendationApplyListener; the edit
         // texts filled above are not passed to it.
         dialog.setPositiveButton(getLocalizedString(R.string.otunt_bko),
                 new RecommendationApplyListener(this, rec, chbTrack, chbArtist, chbAlbum,
                         chbGenre));
         dialog.setNegativeButton(getLocalizedString(R.string.nuoe_ctbtalnc), null);
         showDialog(dialog);
      }

      /**
       * Holds the row's image view, looked up once per created row so binding only sets the
       * bitmap.
       */
      public class ThumbViewHolder extends RecyclerView.ViewHolder {

         public ImageView thumbnail;

         public ThumbViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image);
         }
      }
   }

   /**
    * Mirrors one edit field into its string field after every change, chosen by the field's view
    * id. The other two callbacks do nothing.
    */
   public class TagWatcher implements TextWatcher {

      public View view;

      public TagWatcher(View view) {this.view = view;}

      @Override
      public void afterTextChanged(Editable s) {
         String text = s.toString();
         // An id that matches no case leaves every string field unchanged.
         switch (view.getId()) {
            case R.id.tag_artist:
               artist = text;
               break;
            case R.id.tag_album_artist:
               albumArtist = text;
               break;
            case R.id.tag_album:
               album = text;
               break;
            case R.id.tag_title:
               title = text;
               break;
            case R.id.tag_composer:
               composer = text;
               break;
            case R.id.tag_genre:
               genre = text;
               break;
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
   }

}
