// Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android Image Cropper, not served). The
// intent opens CropImageActivity, which lets the user pick an image and hands it back unchanged
// (copied to a cache file), so the crop options are recorded but not applied.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Builds the intent for the crop screen and reads its result, which holds just the output URI and
 * error, without the original URI, crop rectangle, rotation or sample size that the real
 * ActivityResult gives.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result carried by the data intent of the crop activity, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        private final Bundle options = new Bundle();

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            options.putFloat("initialCropWindowPaddingRatio", ratio);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.putBoolean("fixAspectRatio", fixAspectRatio);
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putIntArray("aspectRatio", new int[]{aspectRatioX, aspectRatioY});
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            options.putIntArray("requestedSize", new int[]{width, height});
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            options.putIntArray("minCropResultSize", new int[]{width, height});
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            options.putString("cropShape", cropShape.name());
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class).putExtra(EXTRA_OPTIONS, options);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
