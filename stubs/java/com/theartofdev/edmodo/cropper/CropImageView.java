// Stand-in for the image cropper library com.theartofdev.edmodo:android-image-cropper (not served
// by any reachable registry): only the size option the app passes to CropImage.ActivityBuilder.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    /** How the crop output is sized against the requested width and height. */
    public enum RequestSizeOptions {
        /** Keep the cropped size. */
        NONE,
        /** Scale down, keeping the aspect ratio, until it fits inside the requested size. */
        RESIZE_INSIDE
    }

    private CropImageView() {
    }
}
