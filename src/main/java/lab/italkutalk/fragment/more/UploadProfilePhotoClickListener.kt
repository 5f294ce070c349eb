/*
 * Closes the prompt dialog and launches the image cropper for a profile photo, starting it from
 * the fragment so the result comes back there under request code 4.
 */
package lab.italkutalk.fragment.more

import android.view.View

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import lab.italkutalk.manager.DialogManager

internal class UploadProfilePhotoClickListener(private val outer: ProfilePhotoClickListener) : View.OnClickListener {
    override fun onClick(p0: View?) {
        DialogManager.getInstance().cancelDialog()
        // Zero padding starts the crop window at the image edges, and the fixed aspect, oval shape
        // and 1000 by 1000 size give a circular crop of a square picture.
        CropImage.activity().setInitialCropWindowPaddingRatio(0f)
                .setFixAspectRatio(true)
                .setRequestedSize(1000, 1000)
                .setCropShape(CropImageView.CropShape.OVAL)
                .let {
                    // Request code 4 separates this result from the cover-photo crop, which uses
                    // 5.
                    outer.fragment.startActivityForResult(it.getIntent(outer.fragment.mActivity!!), 4)
                }
    }
}
