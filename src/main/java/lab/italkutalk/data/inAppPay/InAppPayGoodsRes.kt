/*
 * Response holding a Goods array, a rate and an isBought flag; each Goods has an ID, a duration,
 * an Int price and a discount.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRespond

data class InAppPayGoodsRes(
    val result: Result
) : BaseRespond() {

    class Result(
        val goods : Array<Goods>,
        val rate : Double,
        val isBought : Boolean
    )

    class Goods(
        val goodsID : String,
        val duration : Int,
        val price : Int,
        val discount : Double
    )
}
