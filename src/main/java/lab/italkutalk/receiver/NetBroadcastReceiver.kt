/*
 * Reports connectivity to one listener. On each broadcast it works out whether the active network
 * is Wi-Fi, cellular or Ethernet, and passes that Boolean to NetConnectedListener.netContent. The
 * listener belongs to this receiver instance and can be replaced or cleared with null. With no
 * listener set, the result is only logged. The status is judged by transport type alone: through
 * NetworkCapabilities from Android M on, and through the older NetworkInfo type below M.
 */
package lab.italkutalk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import lab.italkutalk.tool.Method

class NetBroadcastReceiver : BroadcastReceiver() {
    private var netConnectedListener: NetConnectedListener? = null

    fun setNetConnectedListener(netConnectedListener: NetConnectedListener?) {
        this.netConnectedListener = netConnectedListener
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val type = getNetworkStatus(context)
        Method.logE("Network", type.toString())

        netConnectedListener?.netContent(type)
    }

    private fun getNetworkStatus(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var t = false

        // On M and later, a missing active network or missing capabilities returns false at once.
        // Any transport other than these three also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val n = connectivity.activeNetwork ?: return false
            val nc = connectivity.getNetworkCapabilities(n) ?: return false

            t = when {
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true

                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true

                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }

        } else {
            // With no active network, t stays false.
            val networkInfo = connectivity.activeNetworkInfo

            if (networkInfo != null) {
                t = when (networkInfo.type) {
                    ConnectivityManager.TYPE_ETHERNET -> true

                    ConnectivityManager.TYPE_MOBILE -> true

                    ConnectivityManager.TYPE_WIFI -> true

                    else -> false
                }
            }
        }

        return t
    }

    /**
     * Receives the result; true means the active network is one of the three accepted types.
     */
    interface NetConnectedListener {
        fun netContent(isConnected: Boolean)
    }
}
