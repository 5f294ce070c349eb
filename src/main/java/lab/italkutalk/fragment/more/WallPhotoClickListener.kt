/*
 * Asks for a first cover photo when the loaded wall photo string is empty, routing the dialog's
 * button to UploadWallPhotoClickListener.
 */
package lab.italkutalk.fragment.more

import android.view.View

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

internal class WallPhotoClickListener(val fragment: MoreFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // A null user info, result or wall photo, or a non-empty one, leaves the click without
        // effect, and unlike the profile check, no placeholder URL counts as empty.
        fragment.userInfoRes?.result?.userWallPhoto?.also {
            if (it.isEmpty()) {
                DialogManager.getInstance().showMessage(fragment.mActivity!!, fragment.getString(R.string.upload_first_cover_photo), true)
                        ?.setOnClickListener(UploadWallPhotoClickListener(this))
            }
        }
    }
}
