// Stand-in for com.google.android.gms.wallet (Google Pay, play-services-wallet: not served):
// delivers a payment task's outcome to the activity's onActivityResult.
package com.google.android.gms.wallet

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

/**
 * Delivers a task's outcome as an activity result; any failure gives RESULT_ERROR, where the real
 * helper first starts a resolution the failure carries.
 */
object AutoResolveHelper {
    const val RESULT_ERROR = 1
    private const val EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status"

    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            val data = Intent()
            val resultCode = if (done.isSuccessful) {
                data.putExtra(PaymentData.EXTRA, done.result?.toJson())
                Activity.RESULT_OK
            } else {
                val status = Status((done.exception as? ApiException)?.statusCode ?: CommonStatusCodes.INTERNAL_ERROR)
                data.putExtra(EXTRA_STATUS, status)
                RESULT_ERROR
            }
            activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE).send(resultCode)
        }
    }

    fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)
}
