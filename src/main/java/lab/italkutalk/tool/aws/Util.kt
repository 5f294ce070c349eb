package lab.italkutalk.tool.aws

import android.content.Context
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions

object Util {
    /**
     * The one place that says where uploads go: null is AWS S3 in Constants.BUCKET_REGION with
     * Cognito credentials; an address (e.g. "http://localhost:9000") is an S3-compatible store
     * reached with path-style, unsigned requests. Set it before the first upload.
     */
    @JvmStatic
    var s3Endpoint: String? = null

    private var transferUtility: TransferUtility? = null

    @Synchronized
    fun getTransferUtility(context: Context): TransferUtility? {
        transferUtility?.let { return it }
        val appContext = context.applicationContext
        val endpoint = s3Endpoint
        val credentials: AWSCredentialsProvider =
            if (endpoint == null) CognitoCachingCredentialsProvider(appContext, Constants.COGNITO_POOL_ID, Regions.fromName(Constants.COGNITO_POOL_REGION))
            else StaticCredentialsProvider(AnonymousAWSCredentials())
        val s3 = AmazonS3Client(credentials, Region.getRegion(Regions.fromName(Constants.BUCKET_REGION)))
        if (endpoint != null) {
            s3.setEndpoint(endpoint)
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        return TransferUtility.builder().context(appContext).s3Client(s3).build().also { transferUtility = it }
    }
}
