/*
 * Wraps one private preferences file named shared_prefs and exposes each stored entry as a
 * property. Each getter reads a fixed key with a default, and each setter writes that key straight
 * away. Flag-like entries such as settingAdded, fireAdded and theftAdded are kept as strings like
 * "0" rather than booleans, and only passwordSaved is a real boolean. Several keys differ from
 * their property names.
 */
package ir.quaranor.zsl.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class SharedPrefs(context: Context) {
    @SuppressLint("CommitPrefEdits")
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)


    /**
     * Reads an empty string until a value has been written.
     */
    var msg: String?
        get() = sharedPreferences.getString("msg", "")
        set(value) {
            val editor = sharedPreferences.edit().putString("msg", value)
            editor.apply()
            editor.commit()
        }

    /**
     * Stored under the key "SettingAdded" and reads "0" when never written.
     */
    var settingAdded: String?
        get() = sharedPreferences.getString("SettingAdded", "0")
        set(value) {
            val editor = sharedPreferences.edit().putString("SettingAdded", value)
            editor.apply()
            editor.commit()
        }

    /**
     * Stored under the key "index", not under the property name, and reads "1" until set.
     */
    var dancerIndex: String?
        get() = sharedPreferences.getString("index", "1")
        set(value) {
            val editor = sharedPreferences.edit().putString("index", value)
            editor.apply()
            editor.commit()
        }

    /**
     * Stored under the capitalised key "Color" and reads empty when unset.
     */
    var color: String?
        get() = sharedPreferences.getString("Color", "")
        set(value) {
            val editor = sharedPreferences.edit().putString("Color", value)
            editor.apply()
            editor.commit()
        }

    var fireAdded: String?
        get() = sharedPreferences.getString("FireAdded", "0")
        set(value) {
            val editor = sharedPreferences.edit().putString("FireAdded", value)
            editor.apply()
            editor.commit()
        }

    var theftAdded: String?
        get() = sharedPreferences.getString("TheftAdded", "0")
        set(value) {
            val editor = sharedPreferences.edit().putString("TheftAdded", value)
            editor.apply()
            editor.commit()
        }

    /**
     * The one boolean entry, which reads false before the first write.
     */
    var passwordSaved: Boolean
        get() = sharedPreferences.getBoolean("PasswordSaved", false)
        set(value) {
            val editor = sharedPreferences.edit().putBoolean("PasswordSaved", value)
            editor.apply()
            editor.commit()
        }
}
