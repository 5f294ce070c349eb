/*
 * Stores account fields and app settings in one private SharedPreferences file. Each property
 * reads its value with a fixed default and writes it back with apply. apply updates the in-memory
 * copy at once and saves to disk in the background, so a read right after a write sees the new
 * value. Per-language caption settings live under keys built from a prefix and the language, and
 * clear removes those along with every property.
 */
package lab.italkutalk.tool

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class UserInfoSharedPreferences(context: Context) {
    private val sp:SharedPreferences = context.getSharedPreferences("ITUT", Context.MODE_PRIVATE)

    fun clear() {
        sp.edit().clear().apply()
    }

    companion object {
        /**
         * Stored key names. Renaming one leaves values saved under the old name unreadable, and
         * adAllow uses the key IsAllow.
         */
        private const val AccessKey = "AccessKey"

        private const val UserID = "UserID"

        private const val Name = "Name"

        private const val Gender = "Gender"

        private const val Photo = "Photo"

        private const val Email = "Email"

        private const val LoginType = "LoginType"

        private const val IsAllow = "IsAllow"

        private const val Language = "Language"

        private const val PrimaryLanguage = "PrimaryLanguage"

        private const val LearningLanguage = "LearningLanguage"

        private const val TranslatedLanguage = "TranslatedLanguage"

        private const val SpeakRate = "SpeakRate"


    }

    var accessKey:String
        get() {
            // The ?: only guards the nullable return type, since an absent key already yields the
            // empty default.
            return sp.getString(AccessKey,"") ?: ""
        }
        set(value) {
            sp.edit().putString(AccessKey,value).apply()
        }

    var userID:String
        get() {
            return sp.getString(UserID,"") ?: ""
        }
        set(value) {
            sp.edit().putString(UserID,value).apply()
        }


    var name:String
        get() {
            return sp.getString(Name,"") ?: ""
        }
        set(value) {
            sp.edit().putString(Name,value).apply()
        }

    var gender:Int
        get() {
            // An unset gender reads as 1, not 0. loginType and learningLanguage likewise default
            // to 2.
            return sp.getInt(Gender,1)
        }
        set(value) {
            sp.edit().putInt(Gender,value).apply()
        }


    var photo:String
        get() {
            return sp.getString(Photo,"") ?: ""
        }
        set(value) {
            sp.edit().putString(Photo,value).apply()
        }

    var email:String
        get() {
            return sp.getString(Email,"") ?: ""
        }
        set(value) {
            sp.edit().putString(Email,value).apply()
        }

    var loginType:Int
        get() {
            return sp.getInt(LoginType, 2)
        }
        set(value) {
            sp.edit().putInt(LoginType,value).apply()
        }

    var adAllow:Boolean
        get() {
            return sp.getBoolean(IsAllow,false)
        }
        set(value) {
            sp.edit().putBoolean(IsAllow, value).apply()
        }

    var language:String
        get() {
            // An unset language follows the device locale's language code, such as en, so it
            // changes with the system setting until a value is saved.
            return sp.getString(Language, Locale.getDefault().language) ?: Locale.getDefault().language
        }
        set(value) {
            sp.edit().putString(Language, value).apply()
        }

    var primaryLanguage:Int
        get() {
            return sp.getInt(PrimaryLanguage,0)
        }
        set(value) {
            sp.edit().putInt(PrimaryLanguage,value).apply()
        }

    var learningLanguage:Int
        get() {
            return sp.getInt(LearningLanguage,2)
        }
        set(value) {
            sp.edit().putInt(LearningLanguage,value).apply()
        }

    var translatedLanguage:Int
        get() {
            return sp.getInt(TranslatedLanguage, 0)
        }
        set(value) {
            sp.edit().putInt(TranslatedLanguage, value).apply()
        }

    fun setVideoCaptionMode(language:String, mode:Int) {
        // Each language gets its own key, so language zh is stored under VideoCaptionMode:zh.
        sp.edit().putInt("VideoCaptionMode:$language", mode).apply()
    }

    fun setCaptionPinyinMode(language: String, mode:Int) {
        sp.edit().putInt("CaptionPinyinMode:$language", mode).apply()
    }

    var speakRate: Float
        get() {
            return sp.getFloat(SpeakRate, 0f)
        }
        set(value) {
            sp.edit().putFloat(SpeakRate, value).apply()
        }



    /**
     * The caller chooses the default here, while getCaptionPinyinMode always falls back to 0.
     */
    fun getVideoCaptionMode(language:String, def: Int): Int {
        return sp.getInt("VideoCaptionMode:$language", def)
    }

    fun getCaptionPinyinMode(language:String): Int {
        return sp.getInt("CaptionPinyinMode:$language", 0)
    }
}
