/*
 * A download button that students and guardians see for downloadable attachments; it asks the host
 * activity's view model to fetch the file and refreshes when that job ends.
 */
package com.dratelin.attachment.actions

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.dratelin.attachment.AttachmentDetailsActivity
import com.dratelin.attachment.R
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.data.models.user.UserRole
import java.io.File

/** Students and guardians download a downloadable attachment's file into storage. */
class DownloadActionViewStudentGuardian(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var activityContext: AttachmentDetailsActivity? = null
    private var attachment: Attachment? = null
    private var storage: File? = null
    private val download = Button(context).apply { setText(R.string.download) }

    init {
        addView(download)
        download.setOnClickListener {
            // Completion fires on success, failure or cancellation; post moves the refresh onto
            // the UI thread's queue, and the button stays enabled if no file was written.
            activityContext?.viewModel?.downloadAttachment()?.invokeOnCompletion { post { reInitializeView() } }
        }
    }

    fun setStorage(storage: File, offlineStorage: File) {
        this.storage = storage
    }

    fun setAttachment(attachment: Attachment?) {
        this.attachment = attachment
        reInitializeView()
    }

    /** Shows again whether the file now shown is saved. */
    fun reInitializeView() {
        isVisible = attachment?.isDownloadable == true &&
            (attachment?.roleId == UserRole.STUDENT || attachment?.roleId == UserRole.GUARDIAN)
        // Disabled once storage holds a file named after the URL's last path segment, where the
        // view model writes it.
        download.isEnabled = !File(storage, attachment?.attachmentUrl?.substringAfterLast('/').orEmpty()).isFile
    }
}
