/*
 * Asks the user to upload a first profile photo when the loaded user info holds no real photo, and
 * routes the dialog's button to UploadProfilePhotoClickListener.
 */
package lab.italkutalk.fragment.more

import android.view.View

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

internal class ProfilePhotoClickListener(val fragment: MoreFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // A null user info, result or photo makes the click do nothing, as does a real photo.
        fragment.userInfoRes?.result?.userPhoto?.also {
            // The default placeholder photo counts as no photo
            if (it.isEmpty() || it == "https://photos.example/pic/default_personal_2019.jpg") {
                // showMessage may return null, and then no upload handler is attached.
                DialogManager.getInstance().showMessage(fragment.mActivity!!, fragment.getString(R.string.upload_first_profile_photo), true)
                        ?.setOnClickListener(UploadProfilePhotoClickListener(this))
            }
        }
    }
}
