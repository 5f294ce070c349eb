/*
 * Holds the Cognito identity pool and S3 bucket settings; Uploader reads BUCKET_NAME for every
 * transfer.
 */
package lab.italkutalk.tool.aws

class Constants {
    companion object {
        const val COGNITO_POOL_ID = "COGNITO_POOL_ID_PLACEHOLDER"
        const val COGNITO_POOL_REGION = "ap-northeast-1"
        const val BUCKET_REGION = "ap-northeast-1"
        const val BUCKET_NAME = "example-bucket"
    }
}
