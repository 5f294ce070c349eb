/*
 * Builds one TransferUtility whose S3 client targets the app's server, and caches it beside the
 * endpoint it was built for, so that a changed serverUrl gets a fresh client.
 */
package lab.italkutalk.tool.aws

import android.content.Context
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import lab.italkutalk.manager.DataManager

object Util {
    private var transferUtility: TransferUtility? = null
    private var endpoint: String? = null

    /**
     * Uploads go to the S3-compatible store under the app's server (DataManager.serverUrl + "s3"),
     * path-style and unsigned: PUT <serverUrl>s3/<bucket>/<key>.
     */
    @Synchronized
    fun getTransferUtility(context: Context): TransferUtility? {
        val s3Endpoint = DataManager.instance.serverUrl + "s3"
        // A cached utility is reused only while serverUrl is unchanged.
        if (transferUtility != null && endpoint == s3Endpoint) return transferUtility
        val s3 = AmazonS3Client(AnonymousAWSCredentials(), Region.getRegion(Regions.fromName(Constants.BUCKET_REGION)))
        s3.setEndpoint(s3Endpoint)
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        endpoint = s3Endpoint
        // The application context keeps the cached utility from holding an activity.
        return TransferUtility.builder().context(context.applicationContext).s3Client(s3).build().also { transferUtility = it }
    }
}
