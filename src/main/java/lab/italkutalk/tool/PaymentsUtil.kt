package lab.italkutalk.tool

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PaymentsUtil {
    private val SUPPORTED_NETWORKS = listOf(
            "AMEX",
            "DISCOVER",
            "JCB",
            "MASTERCARD",
            "VISA"
    )
    private val SUPPORTED_METHODS = listOf(
            "PAN_ONLY",
            "CRYPTOGRAM_3DS"
    )
    private val allowedCardNetworks = JSONArray(SUPPORTED_NETWORKS)
    private val allowedCardAuthMethods = JSONArray(SUPPORTED_METHODS)
    /**
     * Shared template; each request parses a copy from its string, so puts never change this
     * object.
     */
    private val baseRequest = JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
    private val PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS = mapOf(
            "gateway" to "example",
            "gatewayMerchantId" to "exampleGatewayMerchantId"
    )

    private fun getMerchantInfo(): JSONObject {
        return JSONObject()
                .put("merchantName", "Example Merchant")
    }

    /**
     * Creates an instance of [PaymentsClient] for use in an [Activity] using the
     * test environment.
     *
     * @param activity is the caller's activity.
     */

    fun createPaymentsClient(activity: Activity): PaymentsClient {
        // Uses the Google Pay test environment.
        val walletOptions = Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build()
        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Creates a [JSONObject] representation of an IsReadyToPayRequest
     * using only card payment methods.
     *
     * @return An IsReadyToPayRequest to be used to query if Google Pay is
     * available.
     */
    fun isReadyToPayRequest(): JSONObject? {
        try {
            // The readiness request uses the base card method without a tokenizationSpecification.
            return JSONObject(baseRequest.toString()).put(
                    "allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod()))
        } catch (e: JSONException) {
            // On JSONException the error is logged and null is returned, so callers must handle
            // null.
            DataManager.getInstance().doExceptionLog(ExceptionLogReq("PaymentsUtil_isReadyToPayRequest", e.toString()))
        }
        return null
    }

    /**
     * Creates a [JSONObject] representation of a PaymentDataRequest
     * using a Google Pay token with card payment, transaction and merchant details.
     *
     * @param price is the total price as a string.
     * @return A PaymentDataRequest as a JSON object.
     */
    fun getPaymentDataRequest(price: String): JSONObject? {
        try {
            return JSONObject(baseRequest.toString()).apply {
                // The payment request needs the card method with tokenizationSpecification added.
                put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod()))
                put("transactionInfo", getTransactionInfo(price))
                put("merchantInfo", getMerchantInfo())
            }
        } catch (e: JSONException) {
            DataManager.getInstance().doExceptionLog(ExceptionLogReq("PaymentsUtil_getPaymentDataRequest", e.toString()))
        }
        return null
    }

    @Throws(JSONException::class)
    private fun gatewayTokenizationSpecification(): JSONObject {
        return JSONObject().apply {
            // Empty parameters throw RuntimeException, which the JSONException catches in the
            // callers do not intercept.
            if (PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS.isEmpty()) {
                throw RuntimeException(
                        "Please edit the Constants.java file to add gateway name and other"
                                + " parameters your processor requires")
            }
            put("type", "PAYMENT_GATEWAY")
            put("parameters", JSONObject(PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS))
        }
    }


    @Throws(JSONException::class)
    private fun baseCardPaymentMethod(): JSONObject {
        return JSONObject().apply {
            // The chained puts below act on parameters, so billingAddressRequired and
            // billingAddressParameters end up inside the card parameters object.
            val parameters = JSONObject()
            parameters.put("allowedAuthMethods", allowedCardAuthMethods)
            parameters.put("allowedCardNetworks", allowedCardNetworks)

                    // Requests the full billing address associated with the CARD payment method.
                    .put("billingAddressRequired", true)
                    .put(
                            "billingAddressParameters",
                            JSONObject().put("format", "FULL")
                    )

            put("type", "CARD")
            put("parameters", parameters)
        }
    }


    @Throws(JSONException::class)
    private fun cardPaymentMethod(): JSONObject {
        val cardPaymentMethod = baseCardPaymentMethod()
        cardPaymentMethod.put("tokenizationSpecification", gatewayTokenizationSpecification())
        return cardPaymentMethod
    }

    @Throws(JSONException::class)
    private fun getTransactionInfo(price: String): JSONObject {
        return JSONObject().apply {
            // price is passed through as given with no formatting; the currency is always USD and
            // the status FINAL.
            put("totalPrice", price)
            put("totalPriceStatus", "FINAL")
            put("currencyCode", "USD")
        }
    }
}
