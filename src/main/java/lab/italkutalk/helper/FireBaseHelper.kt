/*
 * Fetches the Firebase Messaging token and passes it to the callback asynchronously. If the task
 * fails or the call throws, it logs to DataManager and passes an empty string instead.
 */
package lab.italkutalk.helper

import com.google.firebase.messaging.FirebaseMessaging

import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager

fun tryFireBaseGetToken(complete: (String) -> Unit) {
    try {
        FirebaseMessaging.getInstance()
            .token.addOnSuccessListener {
                complete(it)
            }.addOnFailureListener {
                DataManager.instance.doExceptionLog(ExceptionLogReq("FireBase_GetToken_OnFailure", "?=${it.message}"), true)
                complete("")
            }
    }
    catch (e: Exception) {
        DataManager.instance.doExceptionLog(ExceptionLogReq("FireBase_GetToken_Exception", "?=${e.message}"), true)
        complete("")
    }
}
