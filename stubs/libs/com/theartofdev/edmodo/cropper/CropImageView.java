// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper, not served):
// only the crop shape the app passes to CropImage.ActivityBuilder.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
