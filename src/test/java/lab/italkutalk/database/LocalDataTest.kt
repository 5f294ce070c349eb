/*
 * Checks that DataManager keeps a chat draft for each room and keeps pending orders for each
 * signed-in user. Before each test the store is initialised and the stored user ID is set. After
 * each test the observers are removed and the database is closed, so nothing carries into the next
 * test. Drafts come back through an observer and orders through a callback, so each read waits on
 * a latch.
 */
package lab.italkutalk.database

import lab.italkutalk.manager.DataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Observer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val dataManager = DataManager.instance

    @Before
    fun open() {
        dataManager.initDataStore(RuntimeEnvironment.getApplication())
        dataManager.sp?.userID = "user-1"
    }

    @After
    fun close() {
        dataManager.deleteObservers()
        dataManager.closeDatabase()
    }

    @Test
    fun chatDraftIsStoredAndReadBackForItsRoom() {
        val received = CountDownLatch(1)
        var record = ""
        dataManager.addObserver(Observer { _, arg ->
            if (arg is ChatMessage && arg.id == "room-1") {
                record = arg.record
                received.countDown()
            }
        })
        dataManager.recordMessage("room-1", "half-written message")
        dataManager.getChatRoomRecord("room-1")
        // await gives up after five seconds without failing the test; a missing reply then fails
        // assertEquals, because record is still empty.
        received.await(5, TimeUnit.SECONDS)
        assertEquals("half-written message", record)
    }

    @Test
    fun pendingOrderIsKeptUntilDeletedAndBelongsToTheUser() {
        dataManager.addOrder("goods-1", "token-1", 1000L, "order-1", "sku-1", 9.99, "USD")
        val orders = readOrders()
        assertEquals(1, orders.size)
        assertEquals("user-1", orders[0].userID)
        assertEquals(false, orders[0].isOrderCreate)

        dataManager.updateOrder(true, "goods-1", "token-1")
        assertEquals(true, readOrders()[0].isOrderCreate)

        // Under user-2 the same store reports no orders. user-1 is restored before deleteOrder is
        // called.
        dataManager.sp?.userID = "user-2"
        assertEquals(0, readOrders().size)
        dataManager.sp?.userID = "user-1"
        dataManager.deleteOrder("goods-1", "token-1")
        assertEquals(0, readOrders().size)
    }

    private fun readOrders(): Array<Order> {
        val done = CountDownLatch(1)
        var result = emptyArray<Order>()
        dataManager.getOrder {
            result = it
            done.countDown()
        }
        // On timeout the empty array set above is returned, so callers see zero orders rather than
        // an error.
        done.await(5, TimeUnit.SECONDS)
        return result
    }
}
