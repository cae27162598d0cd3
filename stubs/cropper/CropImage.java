/*
 * Stand-in for Android-Image-Cropper's CropImage (see CropImageActivity): the result it returns.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage
{
    /** The cropped image, or the error that stopped the crop; under "CROP_IMAGE_EXTRA_RESULT". */
    public static final class ActivityResult implements Parcelable
    {
        /**
         * This stub keeps only the output Uri and the error, while the library's result also
         * carries other crop details, such as the crop rectangle and rotation.
         */
        private final Uri uri;
        private final Exception error;

        public ActivityResult(final Uri uri, final Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return this.uri;
        }

        public Exception getError() {
            return this.error;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeParcelable(this.uri, flags);
            out.writeSerializable(this.error);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(final Parcel in) {
                return new ActivityResult(in.readParcelable(Uri.class.getClassLoader()), (Exception)in.readSerializable());
            }

            @Override
            public ActivityResult[] newArray(final int size) {
                return new ActivityResult[size];
            }
        };
    }
}
