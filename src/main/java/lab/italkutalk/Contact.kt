/*
 * Holds app-wide constants: the real-time signalling, conferencing and REST API endpoints, the iOS
 * bundle ID, the Apple sign-in page, and payment gateway settings.
 */
package lab.italkutalk

const val SOCKET_RTC_URL = "https://rtc.langapp.example/"
const val RTC_URL = "https://jitsi-production.langapp.example"
const val API_URL = "https://api.langapp.example/api/"
const val IOS_BUNDLE_ID = "lab.langapp"
const val APPLE_SIGN_IN_URL = "https://manage.langapp.example/redirect?platform=2"
const val PAYMENT_GATEWAY_MERCHANT_ID = "exampleGatewayMerchantId"
const val PAYMENT_GATEWAY_TOKENIZATION_NAME = "example"
const val PAYMENTS_ENVIRONMENT = 3
