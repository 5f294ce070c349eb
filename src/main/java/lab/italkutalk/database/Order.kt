/*
 * Room entity recording a store purchase per user, keyed on five columns, with isOrderCreate
 * tracking whether the order step has been done.
 */
package lab.italkutalk.database

import androidx.room.Entity
import lab.italkutalk.manager.DataManager

@Entity(
    primaryKeys = ["userID", "goodsID", "purchaseToken", "purchaseTime", "orderId"],
    tableName = Table_Order
)
/**
 * userID defaults to DataManager's sp.userID.
 */
data class Order(var goodsID: String, var purchaseToken: String, var purchaseTime: Long, var orderId: String,
                 var sku: String, var cost: Double, var currency: String, var code: String = "",
                 var isOrderCreate: Boolean = false, var platform:Int = 1,
                 var userID: String = DataManager.getInstance().sp?.userID ?: "")
