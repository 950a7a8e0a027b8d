/*
 * Reads the installed app's version name from the package manager; the result may be null.
 */
package com.oblevik.oil.register.utils

import android.content.Context

object VersionNC {
    /**
     * The app's version name.
     */
    fun packageName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
