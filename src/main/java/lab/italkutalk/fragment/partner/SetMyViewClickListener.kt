/*
 * Acts only when the fragment has no avatar; otherwise the click does nothing. It shows a prompt,
 * and clicking the view returned by showMessage calls cancelDialog and then launches an image
 * cropper. The cropper uses a fixed-ratio oval crop, no initial padding and a requested size of
 * 1000 by 1000. Its result comes back through the fragment's onActivityResult.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.view.View

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

internal class SetMyViewClickListener internal constructor(private val fragment: PartnerInfoFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!fragment.hasAvatar) {
            // If showMessage returns null, no handler is set and the cropper cannot be reached
            // from this click.
            DialogManager.getInstance().showMessage(fragment.mActivity as Activity, fragment.getString(R.string.upload_first_profile_photo), true)?.setOnClickListener {
                DialogManager.getInstance().cancelDialog()
                // Request code 4 identifies the avatar crop result
                CropImage.activity().setInitialCropWindowPaddingRatio(0f)
                        .setFixAspectRatio(true)
                        .setRequestedSize(1000, 1000)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .getIntent(fragment.mActivity as Context)
                        .let { fragment.startActivityForResult(it, 4) }
            }
        }
    }
}
