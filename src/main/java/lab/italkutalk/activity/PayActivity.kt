/*
 * Runs a Google Pay checkout: onCreate asks the payments client whether the device can pay, and
 * only a positive answer attaches the click handler to btn_pay. A click builds a
 * PaymentDataRequest from PaymentsUtil and hands the task to AutoResolveHelper, which returns the
 * outcome through onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE. Successful data is parsed
 * for the billing name and shown in a toast, while API and JSON failures go to
 * DataManager.doExceptionLog and Logcat. It extends AppCompatActivity directly, so it gets none of
 * BaseActivity's observers or receivers.
 */
package lab.italkutalk.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.PaymentsUtil

import org.json.JSONException
import org.json.JSONObject

class PayActivity : AppCompatActivity() {

    private lateinit var paymentsClient: PaymentsClient
    /**
     * Request code linking resolveTask in requestPayment to the branch in onActivityResult;
     * results with any other code are ignored.
     */
    private val LOAD_PAYMENT_DATA_REQUEST_CODE = 991

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        paymentsClient = PaymentsUtil.createPaymentsClient(this)
        checkGooglePay()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // value passed in AutoResolveHelper
            LOAD_PAYMENT_DATA_REQUEST_CODE ->
                when (resultCode) {
                    // Null data, or data that PaymentData cannot read, is dropped without any
                    // message.
                    Activity.RESULT_OK ->
                        data?.let { intent ->
                            PaymentData.getFromIntent(intent)?.let(this::handlePaymentSuccess)
                        }
                    Activity.RESULT_CANCELED -> {
                        // The user cancelled the payment attempt
                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        // getStatusFromIntent may return null, in which case the error is not
                        // reported.
                        AutoResolveHelper.getStatusFromIntent(data)?.let {
                            handleError(it.statusCode)
                        }
                    }
                    else -> {}
                }
        }
    }

    /**
     * Determine the user's ability to pay with a payment method supported by your app and enable
     * the pay button.
     */
    private fun checkGooglePay() {
        // A null readiness JSON or an unparsable request leaves the pay button without a listener
        // and shows nothing.
        val isReadyToPayJson = PaymentsUtil.isReadyToPayRequest() ?: return
        val request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString()) ?: return

        // The completion listener runs on the main thread, so it can show the dialog and wire the
        // button directly.
        paymentsClient.isReadyToPay(request)
                .addOnCompleteListener { task ->
                    try {
                        // getResult rethrows a failed task's ApiException, which the catch below
                        // records; a null result leaves the screen unchanged.
                        val result = task.getResult(ApiException::class.java);
                        if (result != null) {
                            if (result) {
                                setListen()
                            } else {
                                DialogManager.instance.showMessage(this, "Unfortunately, Google Pay is not available on this device")?.setOnClickListener { finish() }
                            }
                        }
                    } catch (exception: ApiException) { // handle error
                        DataManager.instance.doExceptionLog(ExceptionLogReq("PayActivity_checkGooglePay", exception.toString()))
                        Log.w("isReadyToPay failed", exception)
                    }
                }
    }

    fun setListen() {
        // Called only after isReadyToPay answers true, so btn_pay does nothing until readiness is
        // confirmed.
        findViewById<Button>(R.id.btn_pay).setOnClickListener { requestPayment() }
    }

    /**
     * Creates an instance of [PaymentDataRequest] and requests payment data from the Google Pay API.
     */
    private fun requestPayment() {
        // The request is built from the fixed argument "50" on every click.
        val paymentDataRequestJson = PaymentsUtil.getPaymentDataRequest("50")
        if (paymentDataRequestJson == null) {
            Log.e("RequestPayment", "Can't fetch payment data request")
            return
        }
        val request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString())

        // Since loadPaymentData may show the UI asking the user to select a payment method, we use
        // AutoResolveHelper to wait for the user interacting with it. Once completed,
        // onActivityResult will be called with the result.
        request?.let {
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, LOAD_PAYMENT_DATA_REQUEST_CODE)
        }
    }

    private fun handlePaymentSuccess(paymentData: PaymentData) {
        // A null toJson ends here with no feedback to the user.
        val paymentInformation = paymentData.toJson() ?: return

        try {
            // A missing key makes getJSONObject or getString throw JSONException, which skips the
            // remaining steps and is logged in the catch.
            val paymentMethodData = JSONObject(paymentInformation).getJSONObject("paymentMethodData")

            // If the gateway is set to "example", no payment information is returned - instead, the
            // token will only consist of "examplePaymentMethodToken".
            if (paymentMethodData
                            .getJSONObject("tokenizationData")
                            .getString("type") == "PAYMENT_GATEWAY" &&
                    paymentMethodData
                            .getJSONObject("tokenizationData")
                            .getString("token") == "examplePaymentMethodToken") {

                // The warning dialog does not stop processing; the billing name is still read and
                // toasted afterwards.
                val alertDialog = AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Gateway name set to \"example\" - please modify " + "Constants.java and replace it with your own gateway.")
                        .setPositiveButton("OK", null)
                        .create()
                alertDialog.show()
            }


            // info.billingAddress.name is read without a check, so a response lacking a billing
            // address ends in the catch instead of the toast.
            val billingName = paymentMethodData.getJSONObject("info")
                    .getJSONObject("billingAddress").getString("name")
            Log.d("BillingName", billingName)

            Toast.makeText(this, String.format("Successfully received payment data for %s", billingName), Toast.LENGTH_LONG).show()

        } catch (e: JSONException) {
            DataManager.instance.doExceptionLog(ExceptionLogReq("PayActivity_handlePaymentSuccess", e.toString()))
            Log.e("handlePaymentSuccess", "Error: $e")
        }
    }


    private fun handleError(statusCode: Int) {
        // Only logs the status code; the user sees no message.
        Log.w("loadPaymentData failed", String.format("Error code: %d", statusCode))
    }
}
