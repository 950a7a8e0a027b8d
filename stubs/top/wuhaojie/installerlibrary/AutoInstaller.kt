// Stand-in for installerlibrary (not served here): hands the APK file to the system installer.
package top.wuhaojie.installerlibrary

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.io.File

class AutoInstaller private constructor(private val context: Context) {
    fun install(filePath: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(File(filePath)), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun getDefault(context: Context): AutoInstaller = AutoInstaller(context)
    }
}
