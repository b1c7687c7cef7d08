package net.garverix.meet

import android.content.Context
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AppUpdates(context: Context, private val origin: String) {
    /** The server's newest Android release, or null when it is not newer than this build. */
    suspend fun latest(): AndroidRelease? =
        withContext(Dispatchers.IO) {
            val release = URI("$origin/api/v1/android/release").toURL().readText().let(::JSONObject)
            AndroidRelease(release.getInt("version_code"), release.getString("name"))
                .takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        }

    fun downloadUrl(release: AndroidRelease) = "$origin/android/download/${release.versionCode}"
}
