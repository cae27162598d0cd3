/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), which no
 * registry serves: not the library, but a small replacement of the members this app calls, written
 * from its callers. See CropImageActivity.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** How the picked image is cropped: its aspect ratio, its largest size and where it goes. */
public class CropImageOptions implements Parcelable
{
    public boolean fixAspectRatio;
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;
    /**
     * Starts null in this stub, while the library's constructor sets RESIZE-free NONE here and
     * Uri.EMPTY for outputUri, which also starts null here.
     */
    public CropImageView.RequestSizeOptions outputRequestSizeOptions;
    public int outputRequestWidth;
    public int outputRequestHeight;
    public Uri outputUri;

    public CropImageOptions() {
    }

    /** Throws on options that can't be met. */
    public void validate() {
        // This stub checks only the aspect ratio and request size, while the library's validate
        // also rejects other bad settings, such as a negative max zoom.
        if (this.aspectRatioX <= 0 || this.aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        if (this.outputRequestWidth < 0 || this.outputRequestHeight < 0) {
            throw new IllegalArgumentException("Cannot set request width/height value to a number < 0 ");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.fixAspectRatio ? 1 : 0);
        out.writeInt(this.aspectRatioX);
        out.writeInt(this.aspectRatioY);
        out.writeString(this.outputRequestSizeOptions == null ? null : this.outputRequestSizeOptions.name());
        out.writeInt(this.outputRequestWidth);
        out.writeInt(this.outputRequestHeight);
        out.writeParcelable(this.outputUri, flags);
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(final Parcel in) {
            final CropImageOptions options = new CropImageOptions();
            options.fixAspectRatio = in.readInt() == 1;
            options.aspectRatioX = in.readInt();
            options.aspectRatioY = in.readInt();
            final String size = in.readString();
            options.outputRequestSizeOptions = size == null ? null : CropImageView.RequestSizeOptions.valueOf(size);
            options.outputRequestWidth = in.readInt();
            options.outputRequestHeight = in.readInt();
            options.outputUri = in.readParcelable(Uri.class.getClassLoader());
            return options;
        }

        @Override
        public CropImageOptions[] newArray(final int size) {
            return new CropImageOptions[size];
        }
    };
}
