/*
 * Stand-in for Android-Image-Cropper's CropImageView (see CropImageActivity): only the size option
 * the app asks for.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView
{
    public enum RequestSizeOptions
    {
        /** The cropped image is made smaller to fit inside the requested size, never larger. */
        RESIZE_INSIDE
    }
}
