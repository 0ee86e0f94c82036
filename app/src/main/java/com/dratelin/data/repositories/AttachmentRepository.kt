/*
 * Forwards every LmsApi call to the injected api and adds a download that writes the reply body
 * into a file.
 */
package com.dratelin.data.repositories

import com.dratelin.data.network.LmsApi
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttachmentRepository @Inject constructor(api: LmsApi) : LmsApi by api {

    /** Fetches the file at [url] from the LMS into [file]. */
    suspend fun download(url: String, file: File) {
        // Calls the one-argument LmsApi download, not this method.
        val body = download(url)
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            body.use { file.outputStream().use { out -> it.byteStream().copyTo(out) } }
        }
    }
}
