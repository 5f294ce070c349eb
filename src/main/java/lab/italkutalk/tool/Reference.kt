/*
 * Shared constants for the app: handler message codes, activity request codes, a wait time, store
 * and policy links, and runtime permission names.
 */
package lab.italkutalk.tool

const val Handler_EXIT = 1

/** RequestCode */
const val RequestCode_Permission       =  1
const val RequestCode_Login            =  3
/**
 * The request codes run from 1 to 11 with none repeated, so a result can be matched to its
 * request.
 */
const val RequestCode_Register         =  2
const val RequestCode_PersonalPhoto    =  4
const val RequestCode_BackGroundPhoto  =  5
const val RequestCode_Photo            =  6
const val RequestCode_Youtube_Finish   =  7
const val RequestCode_InAppPay_Finish  =  8
const val RequestCode_Login_Apple      =  9
const val RequestCode_Calling_Back     = 10
const val RequestCode_Tts_Install      = 11


/**   register_way   */
const val Notification_Default =  0


/**
 * 1000 ms * 10 = 10,000 ms.
 */
const val WaitTime = 1000L * 10L//10 Sec


const val Store_URL   = "https://play.google.com/store/apps/details?id=lab.italkutalk"
const val Apple_Store_ID = "YOUR_APPLE_STORE_ID"
/**
 * The App Store link is built by inserting Apple_Store_ID into the template.
 */
const val APPStore_URL = "https://apps.apple.com/tw/app/talkapp/id${Apple_Store_ID}"
const val Policy_URL = "https://manage.talkapp.example/services"


/**
 * These strings equal the Android manifest permission names.
 */
val PERMISSION_CAMERA               = "android.permission.CAMERA"
val PERMISSION_RECORD_AUDIO         = "android.permission.RECORD_AUDIO"
val PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
