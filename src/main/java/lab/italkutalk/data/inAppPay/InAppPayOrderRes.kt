/*
 * Response body that returns a list of in-app purchase orders. The result wraps an array of
 * OrderList entries, and the base response type is BaseRespond.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRespond

data class InAppPayOrderRes(
    val result: Result
) : BaseRespond(){

    class Result(
        val orderList:Array<OrderList>
    )

    /**
     * Each order keeps its times as Long values. discount and cost are Double while price is Int,
     * so mixing them in arithmetic needs conversion.
     */
    class OrderList(
        val orderId: String,            //訂單編號
        val purchaseToken: String,      //驗證的令牌
        val payTime: Long,              //購買時間
        val startTime: Long,            //開始時間
        val endTime: Long,              //結束時間
        val discount: Double,           //折扣
        val price: Int,                 //售價
        val cost: Double,               //原價
        val currency: String,           //幣別
        val duration: Int,              //期間
        val status: Int                 //訂單狀態

    )
}
