/*
 * Copies the bundled asset beispielbon.png into the cache directory on the IO dispatcher and
 * returns the copy.
 */
package de.lorsadex.app

import android.app.Application
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.copyExampleFile(): File = withContext(Dispatchers.IO) {
    val destination = File(getApplication<Application>().cacheDir, "beispielbon.png")
    // Any earlier copy is overwritten, and use closes both streams even when copying fails.
    getApplication<Application>().assets.open("beispielbon.png").use { input ->
        FileOutputStream(destination).use { output -> input.copyTo(output) }
    }
    destination
}
