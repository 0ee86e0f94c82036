/*
 * Keeps settings in a private SharedPreferences file; each property reads on get and writes with
 * apply() on set.
 */
package com.dratelin.data.prefs

import android.content.Context
import com.dratelin.data.models.user.UserRole
import javax.inject.Inject

/** The app's settings. Sign-in leaves the token, user id and role here. */
class Prefs @Inject constructor(context: Context) {
    private val preferences = context.getSharedPreferences("dratelin", Context.MODE_PRIVATE)

    /**
     * The built-in address is used until a base URL is stored.
     */
    var baseUrl: String
        get() = preferences.getString("baseUrl", null) ?: "https://lms.example/"
        set(value) = preferences.edit().putString("baseUrl", value).apply()

    /**
     * apply() writes to disk in the background, but a read right after the set already sees the
     * new token.
     */
    var authenticationToken: String?
        get() = preferences.getString("authenticationToken", null)
        set(value) = preferences.edit().putString("authenticationToken", value).apply()

    var userId: String?
        get() = preferences.getString("userId", null)
        set(value) = preferences.edit().putString("userId", value).apply()

    /**
     * The role is stored by enum name; valueOf throws if the stored name matches no role.
     */
    var userRole: UserRole?
        get() = preferences.getString("userRole", null)?.let { UserRole.valueOf(it) }
        set(value) = preferences.edit().putString("userRole", value?.name).apply()

    var fullScreenProgress: Long
        get() = preferences.getLong("fullScreenProgress", 0)
        set(value) = preferences.edit().putLong("fullScreenProgress", value).apply()
}
