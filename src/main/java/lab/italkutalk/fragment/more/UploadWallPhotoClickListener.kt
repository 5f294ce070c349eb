/*
 * Closes the prompt dialog and starts the image cropper for a cover photo from the fragment, so
 * its result comes back to the fragment under request code 5.
 */
package lab.italkutalk.fragment.more

import android.view.View

import com.theartofdev.edmodo.cropper.CropImage

import lab.italkutalk.manager.DialogManager

internal class UploadWallPhotoClickListener(private val outer: WallPhotoClickListener) : View.OnClickListener {
    override fun onClick(p0: View?) {
        DialogManager.getInstance().cancelDialog()
        // The 3:2 aspect matches the requested size, since 1500 / 1000 = 1.5 = 3 / 2.
        CropImage.activity().setInitialCropWindowPaddingRatio(0f)
                .setFixAspectRatio(true)
                .setRequestedSize(1500, 1000)
                .setAspectRatio(3, 2)
                .let {
                    outer.fragment.startActivityForResult(it.getIntent(outer.fragment.mActivity!!), 5)
                }
    }
}
