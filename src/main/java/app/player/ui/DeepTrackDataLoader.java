/*
 * Reads codec details for one file and then shows or hides the activity's deep track data panel
 * depending on the result. run reads the file on whatever thread calls it and posts every view
 * change through runOnUiThread. The activity's deepTrackData and deepTrackDataText fields are
 * shared with it and are filled lazily the first time either posted block runs.
 */
package app.player.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.penhu.codec.FileCodecReader;

public class DeepTrackDataLoader implements Runnable
{
    public final PagerHostActivity activity;
    public final String filePath;
    
    public DeepTrackDataLoader(final PagerHostActivity activity, final String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }
    
    @Override
    public void run() {
        // If an Exception or OutOfMemoryError is thrown while reading the codec, it is caught
        // below and nothing is posted, so the panel keeps its previous state.
        try {
            final FileCodecReader fileCodecReader = new FileCodecReader();
            final FileCodec.CodecInfo fileCodec = fileCodecReader.getFileCodec(this.filePath);
            Label_0189: {
                // Text is shown only when count is positive and text has more than two characters.
                // "abc" qualifies; "ab" or a null text hides the panel instead.
                if (fileCodec.count > 0 && fileCodec.text != null && fileCodec.text.length() > 2) {
                    this.activity.runOnUiThread((Runnable)new Runnable() {
                        @Override
                        public void run() {
                            // The panel views are looked up once and cached on the activity, so
                            // both branches need R.id.deep_track_data in the current layout.
                            if (DeepTrackDataLoader.this.activity.deepTrackData == null) {
                                DeepTrackDataLoader.this.activity.deepTrackData = (LinearLayout)DeepTrackDataLoader.this.activity.findViewById(R.id.deep_track_data);
                                DeepTrackDataLoader.this.activity.deepTrackDataText = (TextView)DeepTrackDataLoader.this.activity.deepTrackData.findViewById(R.id.deep_track_data_text);
                            }
                            DeepTrackDataLoader.this.activity.deepTrackData.setVisibility(0);
                            // The panel is made visible even if the track changed meanwhile. The
                            // text is set only when filePath still matches the current track's
                            // path, so a late result never labels a different track.
                            if (DeepTrackDataLoader.this.filePath.equals(DeepTrackDataLoader.this.activity.currentTrack.path)) {
                                DeepTrackDataLoader.this.activity.deepTrackDataText.setText((CharSequence)fileCodec.text);
                            }
                        }
                    });
                    break Label_0189;
                }
                this.activity.runOnUiThread((Runnable)new Runnable() {
                    @Override
                    public void run() {
                        if (DeepTrackDataLoader.this.activity.deepTrackData == null) {
                            DeepTrackDataLoader.this.activity.deepTrackData = (LinearLayout)DeepTrackDataLoader.this.activity.findViewById(R.id.deep_track_data);
                            DeepTrackDataLoader.this.activity.deepTrackDataText = (TextView)DeepTrackDataLoader.this.activity.deepTrackData.findViewById(R.id.deep_track_data_text);
                        }
                        // Visibility 8 is GONE, which removes the panel from the layout instead of
                        // leaving blank space.
                        DeepTrackDataLoader.this.activity.deepTrackData.setVisibility(8);
                    }
                });
            }
        }
        catch (Exception | OutOfMemoryError ex) {}
    }
}
