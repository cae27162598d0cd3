/*
 * Lets the user choose a preset theme or edit single theme colors and the background image, and
 * shows a preview of each current value. onCreate reads the shared theme object, fills the color
 * swatches and starts an asynchronous load of the background preview; the bitmap comes back
 * through handleMessage. A click opens an editing panel inside contentHolder, and Back closes it
 * and refreshes the preview. Choosing an image takes two activity results: the picked image goes
 * to a square cropper, and the cropped file then becomes the selected background. A theme change
 * is saved, the activity recreates itself, and the static themeChanged flag carries RESULT_OK
 * across the recreation.
 */
package org.almenex.client.player.mobile.core.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import app.image.ImageLoadQueue;
import app.player.settings.BackgroundImagePanel;
import app.player.settings.ColorPickerPanel;
import app.player.prefs.Preferences;
import app.player.util.Toaster;
import app.player.settings.SelectionTheme;

import java.io.File;

import player.image.ImageLoader;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Acts as its own click listener for the four section holders and as the Handler callback that
 * receives image-load replies.
 */
public class ThemeActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    public Spinner themeSpinner;
    public View primaryColorView;
    public View accentColorView;
    public View appBarTextColorView;
    public View primaryTextColorView;
    public View secondaryTextColorView;
    public View playerBackgroundColorView;
    public ImageView backgroundImageView;
    public ImageView backgroundImageSmallView;
    public ImageView backgroundColorSmallView;

    /**
     * Holds the same object as App.instance.theme, so edits made through this field change the
     * object App.instance.theme refers to.
     */
    public SelectionTheme themeSettings;
    /**
     * Static so it survives recreate(): the new instance sees it in onCreate, reports RESULT_OK
     * and clears it.
     */
    public static boolean themeChanged = false;

    /**
     * Hosts the open editing panel. Its visibility is how onBackPressed and the crop result tell
     * whether a panel is showing.
     */
    public LinearLayout contentHolder;

    /**
     * Set only when the background image panel is opened. While it is null, crop results are not
     * applied to any panel and Back does not refresh the preview.
     */
    public BackgroundImagePanel colorPanel;

    /**
     * Clearing colorPanel here is why onBackPressed checks it before calling this method.
     */
    public void hidePanel() {
        contentHolder.setVisibility(View.GONE);
        contentHolder.removeAllViews();
        colorPanel = null;
    }

    public final void refreshBackgroundPreview() {

        // -2 means no background image is set
        if (Preferences.getInstance().backgroundImageId != -2) {
            ImageLoader loader = ImageLoader.getQueue();
            ImageLoadQueue queue = ImageLoader.getQueue();
            // The request carries a Handler wrapping this activity together with code 24, so the
            // reply reaches handleMessage, which acts only on what == 24.
            ImageLoadQueue.ImageRequest request = loader.new ImageRequest(new Handler(this), 24, Preferences.getInstance().backgroundImageId);
            queue.requests.add(request);
        } else {
            // Hides the large preview and shows the plain background color in the small one.
            // handleMessage uses the same fallback when the loaded bitmap is null.
            backgroundImageView.setVisibility(View.GONE);
            backgroundImageSmallView.setImageBitmap(null);
            backgroundImageSmallView.setBackgroundColor(App.instance.theme.backgroundColor);
        }

    }

    /**
     * Index 6 is the last of the seven entries listed in onCreate. The theme is saved before
     * recreate() so the new instance reads it, and themeChanged tells that instance to return
     * RESULT_OK.
     */
    public void applyThemeChange() {
        themeSettings.selectTheme(6, false);
        themeSettings.save();
        themeChanged = true;
        recreate();
    }

    @Override
    public String getScreenTag() {
        return "T";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up its attributes.
        setTheme(App.instance.getThemeResId());
        // Window features must be requested before content is set; Android throws if this runs
        // after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (RtlSupport.isEnabled())
            getWindow().getDecorView().setLayoutDirection(RtlSupport.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.theme_layout);

        themeSettings =  App.instance.theme;

        findViewById(R.id.primary_color_holder).setOnClickListener(this);
        findViewById(R.id.text_color_holder).setOnClickListener(this);
        findViewById(R.id.holder).setOnClickListener(this);
        findViewById(R.id.holder2).setOnClickListener(this);

        // Positions in this array are the theme indexes: setSelection uses
        // themeSettings.themeIndex, and the listener passes the selected position to selectTheme.
        String[] themes = {
                getLocalizedString(R.string.hmioegn_ietd),
                getLocalizedString(R.string.erntem_egeh),
                getLocalizedString(R.string.hmpeelu_petr),
                getLocalizedString(R.string.hmneegr_oeta),
                getLocalizedString(R.string.yhegte_rem),
                getLocalizedString(R.string.earhdmte_k),
                getLocalizedString(R.string.hmuleaa_metn),
        };

        TextView titleThemesTv = (TextView) findViewById(R.id.title_themes);
        titleThemesTv.setText(getLocalizedString(R.string.se_gneistmehtt));

        TextView titleBackgroundTv = (TextView) findViewById(R.id.title_background_image);
        titleBackgroundTv.setText(getLocalizedString(R.string.begns_u_ismegrndkiataagtc));

        TextView titleBackgroundColorTv = (TextView) findViewById(R.id.title_background_color);
        titleBackgroundColorTv.setText(getLocalizedString(R.string.begns_u_csororndkiatolgtc));

        TextView titlePrimaryTv = (TextView) findViewById(R.id.title_primary_colors);
        titlePrimaryTv.setText(getLocalizedString(R.string.etrrmtyc_g_raoslsonpisi));

        TextView titlePlayerTv = (TextView) findViewById(R.id.title_player_color);
        titlePlayerTv.setText(getLocalizedString(R.string.eioo_gelsrltypt_ncsasr));

        themeSpinner = (Spinner) findViewById(R.id.theme_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.simple_list_item_2, themes);
        // Only the drop-down rows follow the dark or light variant; the closed spinner always uses
        // simple_list_item_2.
        if (App.instance.theme.isDark())
            spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item_2_dark);
        else
            spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item_2_light);
        themeSpinner.setAdapter(spinnerAdapter);
        int currentTheme = themeSettings.themeIndex;
        // The selection is set before the listener is attached, and the listener also ignores
        // selections made without a touch. This keeps the initial selection, and the one made
        // again after recreate(), from re-saving the theme and recreating in a loop.
        themeSpinner.setSelection(currentTheme);
        ThemeSpinnerListener themeSpinnerListener = new ThemeSpinnerListener();
        themeSpinner.setOnItemSelectedListener(themeSpinnerListener);
        themeSpinner.setOnTouchListener(themeSpinnerListener);

        primaryColorView = findViewById(R.id.primary_color);
        accentColorView = findViewById(R.id.accent_color);
        appBarTextColorView = findViewById(R.id.app_bar_text_color);
        primaryTextColorView = findViewById(R.id.primary_text_color);
        secondaryTextColorView = findViewById(R.id.secondary_text_color);
        playerBackgroundColorView = findViewById(R.id.player_background_color);
        backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
        backgroundImageSmallView = (ImageView) findViewById(R.id.background_image_small_view);
        backgroundColorSmallView = (ImageView) findViewById(R.id.background_color_small_view);

        primaryColorView.setBackgroundColor(themeSettings.primaryColor);
        accentColorView.setBackgroundColor(themeSettings.accentColor);
        appBarTextColorView.setBackgroundColor(themeSettings.appBarTextColor);
        primaryTextColorView.setBackgroundColor(themeSettings.primaryTextColor);
        secondaryTextColorView.setBackgroundColor(themeSettings.secondaryTextColor);
        playerBackgroundColorView.setBackgroundColor(themeSettings.playerBackgroundColor);
        backgroundColorSmallView.setBackgroundColor(themeSettings.backgroundColor);

        // Fills the background previews now; a set image appears later, when the load reply
        // arrives.
        refreshBackgroundPreview();

        contentHolder = (LinearLayout) findViewById(R.id.content_holder);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(App.instance.theme.statusBarColor);
        }

        // Runs on the instance created by recreate() after a theme change, so the screen that
        // started this one still receives RESULT_OK.
        if (themeChanged) {
            setResult(RESULT_OK);
            themeChanged = false;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        // A null bitmap gets the same no-image treatment as refreshBackgroundPreview. A loaded
        // bitmap fills both previews, and the small preview's backing color becomes white.
        if (msg.what == 24) {
            Bitmap backgroundImage = (Bitmap) msg.obj;
            if (backgroundImage == null) {
                backgroundImageView.setVisibility(View.GONE);
                backgroundImageSmallView.setImageBitmap(null);
                backgroundImageSmallView.setBackgroundColor(App.instance.theme.backgroundColor);
            } else {
                backgroundImageView.setImageBitmap(backgroundImage);
                backgroundImageView.setVisibility(View.VISIBLE);
                backgroundImageSmallView.setBackgroundColor(getResources().getColor(R.color.white));
                backgroundImageSmallView.setImageBitmap(backgroundImage);
            }
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 147 is the reply from picking an image. It is only forwarded to the cropper when a URI
        // came back.
        if (requestCode == 147) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The display height is used for both output sides. On a 1080x1920 screen the 1:1
                // crop is resized to fit inside 1920x1920.
                int width = size.y;

                Uri sourceUri = data.getData();
                CropImageOptions opts = new CropImageOptions();
                opts.fixAspectRatio = true;
                opts.aspectRatioX = 1;
                opts.aspectRatioY = 1;
                opts.fixAspectRatio = true;
                opts.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
                opts.outputRequestWidth = width;
                opts.outputRequestHeight = width;
                // The crop is written to the fixed file "background" in the app's files directory,
                // replacing any earlier crop. The 203 branch rebuilds the same path.
                opts.outputUri = Uri.fromFile(new File(App.instance.getFilesDir(), "background"));
                opts.validate();
                opts.validate();
                Intent intent = new Intent();
                intent.setClass(this, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", sourceUri);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", opts);
                intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                // 203 is the request code the 203 branch below handles.
                startActivityForResult(intent, 203);
            }
        } else if (requestCode == 203) {
            // The cropper returns its result parcel under this extra. It is read before resultCode
            // is checked because both the success and the 204 branches use it.
            CropImage.ActivityResult imageCropResult = data != null ? (CropImage.ActivityResult) data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT") : null;
            if (resultCode == RESULT_OK) {
                Uri backgroundUri = imageCropResult.getUri();
                if (colorPanel != null) {
                    if (contentHolder.getVisibility() == View.VISIBLE) {
                        BackgroundImagePanel panel = colorPanel;
                        // Slot 0 is replaced with id -1 pointing at the new crop file, so the
                        // panel's first item always stands for the user's own image.
                        panel.items.set(0, panel.new BackgroundItem(-1, App.instance.getFilesDir().getPath() + "/background"));
                        // position of the previously selected background, 0 if none matches
                        int previousIndex = 0;
                        for (int index = 0; index < panel.items.size(); index++) {
                            if (Preferences.getInstance().backgroundImageId == panel.items.get(index).id) {
                                previousIndex = index;
                                break;
                            }
                        }
                        // Matches the stored id against the items before the stored id changes to
                        // -1. With the stored id at position 3, positions 3 and 0 are redrawn,
                        // which clears the old mark and shows the new one.
                        Preferences.getInstance().setBackgroundImageId(panel.items.get(0).id);
                        panel.adapter.notifyItemChanged(previousIndex);
                        panel.adapter.notifyItemChanged(0);
                        // Both panel previews are decoded straight from the cropped file instead
                        // of going through the load queue.
                        panel.largePreview.setImageDrawable(BitmapDrawable.createFromPath(panel.items.get(0).path));
                        panel.smallPreview.setImageDrawable(BitmapDrawable.createFromPath(panel.items.get(0).path));
                    }
                }
            } else if (resultCode == 204) {
                Exception cropError = imageCropResult.getError();
                Toaster.make(this, getLocalizedString(R.string.rrero), 1).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Gives BaseActivity the first chance to handle Back; if it does, nothing below runs.
        if (consumeBack())
            return;

        if (contentHolder.getVisibility() == View.VISIBLE) {
            // Only the background image panel can change the image, so the preview is reloaded
            // just for it, and before hidePanel clears colorPanel.
            if (colorPanel != null)
                refreshBackgroundPreview();
            hidePanel();
            // Any panel that was open may have changed the theme, so the caller is told RESULT_OK.
            setResult(RESULT_OK);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {

        // The three color panels get a numeric mode and the current colors they edit, in the order
        // given. Only the background image panel is kept in colorPanel, for later crop results and
        // Back.
        switch (v.getId()) {
            case R.id.primary_color_holder:
                ColorPickerPanel primaryPanel = new ColorPickerPanel(this, contentHolder, 
                        1, new int[] {themeSettings.primaryColor,
                        themeSettings.accentColor, themeSettings.appBarTextColor});
                contentHolder.addView(primaryPanel.view);
                contentHolder.setVisibility(View.VISIBLE);
                break;
            case R.id.text_color_holder:
                ColorPickerPanel textPanel = new ColorPickerPanel(this, contentHolder,
                        2, new int[] {themeSettings.primaryTextColor,
                        themeSettings.secondaryTextColor, themeSettings.playerBackgroundColor});
                contentHolder.addView(textPanel.view);
                contentHolder.setVisibility(View.VISIBLE);
                break;
            case R.id.holder:
                colorPanel = new BackgroundImagePanel(this, contentHolder);
                contentHolder.addView(colorPanel.view);
                contentHolder.setVisibility(View.VISIBLE);
                break;
            case R.id.holder2:
                ColorPickerPanel backgroundPanel = new ColorPickerPanel(this, contentHolder,
                        3, new int[] {themeSettings.backgroundColor});
                contentHolder.addView(backgroundPanel.view);
                contentHolder.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Tells a user's choice from a programmatic one: onTouch marks a touch, and onItemSelected
     * acts only after one.
     */
    public class ThemeSpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

        public boolean userTouched = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (userTouched) {
                // Unlike applyThemeChange, this passes true to selectTheme.
                themeSettings.selectTheme(position, true);
                themeSettings.save();
                themeChanged = true;
                recreate();
                userTouched = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            userTouched = true;
            // Returning false leaves the touch to the spinner, so the drop-down still opens.
            return false;
        }
    }

}
