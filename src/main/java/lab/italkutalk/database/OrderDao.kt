/*
 * Room data access for stored purchases, scoped to the current user by default through
 * DataManager's sp.userID.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface OrderDao {
    /**
     * REPLACE overwrites a row with the same five key columns and returns that row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: Order): Long

    @Query("SELECT * FROM `Order` WHERE userID LIKE :userID")
    fun getAll(userID: String = DataManager.getInstance().sp?.userID ?: ""): Array<Order>?

    @Query("DELETE FROM `Order` WHERE userID LIKE :userID AND goodsID LIKE :goodsID AND purchaseToken LIKE :purchaseToken")
    fun deleteOrder(goodsID: String, purchaseToken: String, userID: String = DataManager.getInstance().sp?.userID ?: ""): Int

    /**
     * Update, like delete, matches only user, goods and token, so every row for that pair changes;
     * returns the number of rows affected.
     */
    @Query("UPDATE `Order` SET isOrderCreate = :isOrderCreate WHERE userID LIKE :userID AND goodsID LIKE :goodsID AND purchaseToken LIKE :purchaseToken")
    fun updateOrder(isOrderCreate: Boolean, goodsID: String, purchaseToken: String, userID: String = DataManager.getInstance().sp?.userID ?: ""): Int
}
