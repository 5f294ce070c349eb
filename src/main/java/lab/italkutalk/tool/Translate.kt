/*
 * Translates text through the Google Cloud Translation client, built from credentials in a raw
 * resource and the host held by DataManager. The single-string form blocks on the calling thread
 * and posts its result to the UI thread. The map form translates entries in fixed-size batches,
 * one round per new thread, and each finished round starts the next until the last. Any failure is
 * logged through DataManager and shown as a toast.
 */
package lab.italkutalk.tool

import android.os.StrictMode
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions
import com.google.cloud.translate.Translation
import java.lang.ref.WeakReference
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager

// Google Translation API
fun String.getTranslation(activity:AppCompatActivity, targetLanguage:String, sourceLanguage:String, completion:((Translation)->Unit)){

    // Lifts StrictMode limits for the calling thread so the blocking network call below is not
    // rejected when it is made from the main thread. The policy stays set for that thread
    // afterwards.
    val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()

    StrictMode.setThreadPolicy(policy)

    try{
        // use closes the credentials stream even when reading it or translating throws.
        activity.resources.openRawResource(R.raw.credentials).use{ stream ->
            val myCredentials = GoogleCredentials.fromStream(stream)
            val translateOptions = TranslateOptions.newBuilder().setCredentials(GoogleAPI.onServer(myCredentials)).setHost(DataManager.getInstance().serverUrl).build()
            val translateService = translateOptions.service
            val translation = translateService.translate(this,Translate.TranslateOption.sourceLanguage(sourceLanguage),  Translate.TranslateOption.targetLanguage(targetLanguage), Translate.TranslateOption.model("nmt"))

            // Only the success path reaches the completion, and it runs on the UI thread. A
            // failure ends in the catch with no callback.
            activity.runOnUiThread{
                completion(translation)
            }
        }
    }
    catch (e:Exception){
        DataManager.getInstance().doExceptionLog(ExceptionLogReq("Translate_getTranslation",e.toString()))

        activity.runOnUiThread {
            Toast.makeText(activity, activity.getString(R.string.unable_get_translation_service), Toast.LENGTH_SHORT).show()

        }


        e.printStackTrace()
    }
}

// Receiver-first form; frontLanguage is the target, backLanguage the source.
@JvmName("getTranslationOf") fun getTranslation(text: String, outside: AppCompatActivity, frontLanguage: String, backLanguage: String, completion: (Translation) -> Unit) = text.getTranslation(outside, frontLanguage, backLanguage, completion)

fun Map<Int,String>.doRecursionTranslation(activity:AppCompatActivity, targetLanguage:Int, resultMap: MutableMap<Int, String>, batch:Int,round:Int = 1,completion:(() -> Unit)){

    // Number of rounds, rounded up: 7 entries with batch 3 give 3 rounds. batch must be above
    // zero, or the % throws ArithmeticException.
    val batchRound:Int = (this.size.run{
        if (this % batch == 0) this / batch
        else (this / batch) + 1
    })

    // Inclusive slice for this round. With 7 entries and batch 3, round 2 covers 3..5 and the last
    // round covers 6..6.
    val firstIndex = (round-1)*batch + 0
    val lastIndex =
        (
        if (round != batchRound)  (round-1)*batch + (batch-1)
        else this.size-1
        )

    val demandTextArr = ArrayList<String>()
    val demandIntArr = ArrayList<Int>()


    // Entries are taken by position in the map's iteration order, rescanning the map for each
    // position. Keys travel alongside the texts so that results land under their original keys.
    for (ii in 0 until this.size){
        if (firstIndex <= ii && lastIndex >= ii){

            var iii = 0
            for ((k,v) in this){
                if (iii == ii){
                    demandIntArr.add(k)
                    demandTextArr.add(v)
                    break
                }
                iii++
            }
        }
    }


    // Each round runs on a fresh thread, and the next round is started from inside this round's
    // callback. The final completion therefore runs on a worker thread, not the UI thread.
    val new = Thread {

        getTranslation(activity,targetLanguage,demandIntArr,demandTextArr,resultMap, round == batchRound) { isSuccess ->
            if (isSuccess) completion()
            else this@doRecursionTranslation.doRecursionTranslation(activity,targetLanguage,resultMap,batch,round+1,completion)
        }

    }
    new.start()

}

// Receiver-first form; its callers count rounds from 0.
@JvmName("doRecursionTranslationOf") fun doRecursionTranslation(map: Map<Int, String>, activity: AppCompatActivity, targetLanguage: Int, resultMap: MutableMap<Int, String>, batch: Int, round: Int, completion: () -> Unit) = map.doRecursionTranslation(activity, targetLanguage, resultMap, batch, round + 1, completion)


/**
 * Translates one batch synchronously and writes each result into resultMap under the key at the
 * same index. It then reports isFinal, and true ends the chain.
 */
private fun getTranslation(activity:AppCompatActivity, targetLanguage:Int, indexList:ArrayList<Int>, originText:ArrayList<String>, resultMap: MutableMap<Int, String>, isFinal:Boolean, completion:((isSuccess:Boolean)->Unit)){

    val activityRef = WeakReference(activity)
    var delivered = false

    if (activityRef.get() == null) return
    val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()

    StrictMode.setThreadPolicy(policy)

    try{
        activity.resources.openRawResource(R.raw.credentials).use { stream ->
            val myCredentials = GoogleCredentials.fromStream(stream)
            val translateOptions = TranslateOptions.newBuilder().setCredentials(GoogleAPI.onServer(myCredentials)).setHost(DataManager.getInstance().serverUrl).build()
            val translateService = translateOptions.service
            // No source language is given, so the service detects it. The integer target is mapped
            // through Method.getTranslationISO.
            val translation = translateService.translate(originText, Translate.TranslateOption.targetLanguage(Method.getTranslationISO(targetLanguage)), Translate.TranslateOption.model("nmt"))


            // Relies on the results coming back in the same order as originText.
            translation.forEachIndexed { index, translation ->
                resultMap[indexList[index]] = translation.translatedText
            }

            // Not reached on failure; the catch below then ends the chain and calls the outer
            // completion with the results gathered so far.
            delivered = true
            completion(isFinal)
        }
    }
    catch (e:Exception){
        DataManager.getInstance().doExceptionLog(ExceptionLogReq("Translate_getTranslation",e.toString()))

        activity.runOnUiThread {
            Toast.makeText(activity, activity.getString(R.string.unable_get_translation_service), Toast.LENGTH_SHORT).show()
        }

        e.printStackTrace()
        if (!delivered) completion(true)
    }
}
