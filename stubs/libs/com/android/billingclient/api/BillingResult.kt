// Stand-in for Play Billing (com.android.billingclient.api; the served 4.0.0 has no Purchase.getSku):
// the answer to a billing call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)
