/*
 * Builds the background panel. The constructor inflates the layout, lists three choices and asks
 * the image queue for a preview of the saved background. The queue answers through a Handler whose
 * callback is this panel, so handleMessage puts the bitmap in both previews. The Choices adapter
 * draws each choice and puts the accent colour behind the saved one. On a tap it either opens a
 * picture picker, or saves the choice, redraws the rows and requests a new preview.
 */
package app.player.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import org.almenex.client.player.mobile.core.ui.ThemeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.image.ImageLoadQueue;
import app.player.prefs.Preferences;
import player.image.ImageLoader;

/**
 * The background choices: the user's own picture (first; a tap picks a new one, request 147, which
 * the theme screen crops), none, and the built-in images. The chosen one shows in the previews.
 */
public class BackgroundImagePanel implements Handler.Callback
{
    public final View view;
    public final List<BackgroundItem> items = new ArrayList<>();
    public final Choices adapter = new Choices();
    public final ImageView largePreview;
    public final ImageView smallPreview;
    private final ThemeActivity activity;

    public BackgroundImagePanel(final ThemeActivity activity, final LinearLayout contentHolder) {
        this.activity = activity;
        this.view = LayoutInflater.from(activity).inflate(R.layout.background_panel, contentHolder, false);
        this.largePreview = this.view.findViewById(R.id.large_preview);
        this.smallPreview = this.view.findViewById(R.id.small_preview);
        final File own = new File(activity.getFilesDir(), "background");
        // The own-picture choice carries a path only when its file exists; otherwise its row shows
        // a placeholder.
        this.items.add(new BackgroundItem(-1, own.exists() ? own.getPath() : null));
        this.items.add(new BackgroundItem(-2, null));
        this.items.add(new BackgroundItem(R.drawable.repeat_background, null));
        final RecyclerView list = this.view.findViewById(R.id.background_list);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        list.setAdapter(this.adapter);
        this.preview(Preferences.getInstance().backgroundImageId);
    }

    private void preview(final int id) {
        final ImageLoadQueue queue = ImageLoader.getQueue();
        // The Handler is created on the calling thread with this panel as its callback, so the
        // loaded bitmap arrives in handleMessage on that thread. Each call adds a new request.
        queue.requests.add(queue.new ImageRequest(new Handler(this), 24, id));
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // msg.obj is taken as the loaded Bitmap, and both previews share it.
        this.largePreview.setImageBitmap((Bitmap)msg.obj);
        this.smallPreview.setImageBitmap((Bitmap)msg.obj);
        return true;
    }

    public class BackgroundItem
    {
        /** -1 the user's own picture, -2 none, else an image resource. */
        public final int id;
        /** The own picture's file, or null. */
        public final String path;

        public BackgroundItem(final int id, final String path) {
            this.id = id;
            this.path = path;
        }
    }

    public class Choices extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount() {
            return BackgroundImagePanel.this.items.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            final ImageView image = new ImageView(parent.getContext());
            // Each row is 144 px wide and as tall as the list; these sizes are raw pixels, not dp.
            image.setLayoutParams(new RecyclerView.LayoutParams(144, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setPadding(8, 8, 8, 8);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final BackgroundItem item = BackgroundImagePanel.this.items.get(position);
            final ImageView image = (ImageView)holder.itemView;
            // A path exists only for the own picture when its file was found, and that file is
            // decoded each time the row binds.
            if (item.path != null) {
                image.setImageBitmap(BitmapFactory.decodeFile(item.path));
            }
            else {
                // Without a file, -1 shows the own-picture placeholder, -2 shows the none image,
                // and any other id is itself the drawable.
                image.setImageResource(item.id == -1 ? R.drawable.background_custom : item.id == -2 ? R.drawable.background_none : item.id);
            }
            // The saved choice gets the accent colour behind it. The others get 0, a transparent
            // background, which clears an old highlight on rebind.
            image.setBackgroundColor(item.id == Preferences.getInstance().backgroundImageId ? BackgroundImagePanel.this.activity.themeSettings.accentColor : 0);
            image.setOnClickListener(v -> {
                // Picking a new own picture changes no setting here; the result goes back to the
                // activity.
                if (item.id == -1) {
                    BackgroundImagePanel.this.activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 147);
                    return;
                }
                Preferences.getInstance().setBackgroundImageId(item.id);
                // Every row is redrawn because the highlight moves from the old choice to the new
                // one.
                BackgroundImagePanel.this.adapter.notifyDataSetChanged();
                BackgroundImagePanel.this.preview(item.id);
            });
        }
    }
}
