/*
 * Draws like and understood check boxes and a save-offline button for one attachment. The host
 * wires it up: activityContext gives the scope for downloads, setAttachmentRepository and
 * setStorage give the repositories and offline folder, and setAttachment passes the attachment and
 * redraws. Clicks on the boxes only call the host's listeners, and the boxes show the attachment's
 * flags again each time reInitializeView runs.
 */
package com.dratelin.attachment.actions

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dratelin.attachment.R
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.data.models.digitallibrary.AttachmentTypes
import com.dratelin.data.repositories.AttachmentRepository
import com.dratelin.data.repositories.OfflineVideosRepository
import java.io.File
import kotlinx.coroutines.launch

/** Like and "understood" with their state, and saving a video for offline viewing. */
class AttachmentActionsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var activityContext: AppCompatActivity? = null
    private var attachment: Attachment? = null
    private var attachmentRepository: AttachmentRepository? = null
    private var offlineVideosRepository: OfflineVideosRepository? = null
    private var offlineStorage: File? = null
    private val like = CheckBox(context).apply { setText(R.string.like) }
    private val understand = CheckBox(context).apply { setText(R.string.understood) }
    private val saveOffline = Button(context).apply { setText(R.string.save_offline) }

    init {
        addView(like)
        addView(understand)
        addView(saveOffline)
        saveOffline.setOnClickListener { saveOffline() }
    }

    fun setOnLikeClickListener(listener: () -> Unit) = like.setOnClickListener { listener() }

    fun setOnUnderstandClickListener(listener: () -> Unit) = understand.setOnClickListener { listener() }

    fun setAttachmentRepository(attachmentRepository: AttachmentRepository, offlineVideosRepository: OfflineVideosRepository) {
        this.attachmentRepository = attachmentRepository
        this.offlineVideosRepository = offlineVideosRepository
    }

    fun setStorage(storage: File, offlineStorage: File) {
        this.offlineStorage = offlineStorage
    }

    fun setAttachment(attachment: Attachment?) {
        this.attachment = attachment
        reInitializeView()
    }

    /** Shows the attachment's state again, such as whether the video now shown is saved. */
    fun reInitializeView() {
        like.isChecked = attachment?.liked == true
        understand.isChecked = attachment?.understood == true
        // Shown only for videos; for files and websites the button is hidden.
        saveOffline.isVisible = attachment?.contentType == AttachmentTypes.VIDEO
        // Enabled only when the repository is set and holds no record of this URL; before
        // setAttachmentRepository the check is null == false, so the button stays disabled.
        saveOffline.isEnabled = offlineVideosRepository?.contains(attachment?.attachmentUrl) == false
    }

    private fun saveOffline() {
        val url = attachment?.attachmentUrl ?: return
        activityContext?.lifecycleScope?.launch {
            // Saves into the offline folder under the URL's last path segment, the same naming the
            // view model uses for its own storage.
            runCatching { attachmentRepository?.download(url, File(offlineStorage, url.substringAfterLast('/'))) }
                .onSuccess {
                    // Recording the URL before redrawing is what disables the button.
                    offlineVideosRepository?.add(url)
                    reInitializeView()
                }
        }
    }
}
