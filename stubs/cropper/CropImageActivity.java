/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo:android-image-cropper,
 * which no registry serves): not the library, and without its crop frame for the user to move. It
 * takes the picked image from the "CROP_IMAGE_EXTRA_BUNDLE" extra's SOURCE and OPTIONS, crops the
 * largest centred part of the requested aspect ratio, makes it smaller to fit inside the requested
 * size, writes it to the options' output Uri and answers as the library does: RESULT_OK, or 204 on
 * an error, with a CropImage.ActivityResult under "CROP_IMAGE_EXTRA_RESULT".
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = this.getIntent().getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE");
        final Uri source = extras.getParcelable("CROP_IMAGE_EXTRA_SOURCE");
        final CropImageOptions options = extras.getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        try {
            final Bitmap cropped = crop(this.decode(source), options);
            try (OutputStream out = "file".equals(options.outputUri.getScheme()) ? new FileOutputStream(options.outputUri.getPath())
                    : this.getContentResolver().openOutputStream(options.outputUri)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            this.setResult(RESULT_OK, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", new CropImage.ActivityResult(options.outputUri, null)));
        }
        catch (Exception ex) {
            this.setResult(204, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", new CropImage.ActivityResult(null, ex)));
        }
        this.finish();
    }

    private Bitmap decode(final Uri source) throws IOException {
        try (InputStream in = this.getContentResolver().openInputStream(source)) {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Failed to load sampled bitmap: " + source);
            }
            return bitmap;
        }
    }

    /** The largest centred part of the aspect ratio, made smaller to fit inside the requested size. */
    static Bitmap crop(final Bitmap image, final CropImageOptions options) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (options.fixAspectRatio) {
            if (width * options.aspectRatioY > height * options.aspectRatioX) {
                width = height * options.aspectRatioX / options.aspectRatioY;
            }
            else {
                height = width * options.aspectRatioY / options.aspectRatioX;
            }
        }
        Bitmap result = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        if (options.outputRequestSizeOptions == CropImageView.RequestSizeOptions.RESIZE_INSIDE
                && (width > options.outputRequestWidth || height > options.outputRequestHeight)) {
            final float scale = Math.min((float)options.outputRequestWidth / width, (float)options.outputRequestHeight / height);
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return result;
    }
}
