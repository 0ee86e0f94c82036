/*
 * Shows an attachment as a text preview, built through create(c), the builder's setters and
 * build().
 */
package com.dratelin.attachmentcomponents

import android.widget.TextView
import com.dratelin.data.models.digitallibrary.Attachment
import com.facebook.litho.Component
import com.facebook.litho.ComponentContext

/** The attachment's preview: its title, kind, URL and cover, and a download mark when it may be downloaded. */
class AttachmentLayout private constructor(private val attachment: Attachment?, private val isAllowToDownload: Boolean) :
    Component() {

    override fun render(c: ComponentContext) = TextView(c.androidContext).apply {
        // Null parts are dropped and the contentType name wins over the raw type, so title
        // "Algebra", contentType VIDEO, nothing else and no download gives "Algebra\nVIDEO".
        text = listOfNotNull(
            attachment?.title,
            attachment?.contentType?.name ?: attachment?.type,
            attachment?.attachmentUrl,
            attachment?.coverImgUrl,
            "⬇".takeIf { isAllowToDownload }
        ).joinToString("\n")
    }

    class Builder {
        private var attachment: Attachment? = null
        private var isAllowToDownload = false

        fun attachment(attachment: Attachment?) = apply { this.attachment = attachment }

        fun isAllowToDownload(isAllowToDownload: Boolean) = apply { this.isAllowToDownload = isAllowToDownload }

        /**
         * isAllowToDownload defaults to false, so builds that never set it show no download mark.
         */
        fun build() = AttachmentLayout(attachment, isAllowToDownload)
    }

    companion object {
        fun create(c: ComponentContext) = Builder()
    }
}
