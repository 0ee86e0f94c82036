/*
 * Binds the attachment details layout by hand: setLibrary fills the description, rating and
 * actions view from an attachment, and setAttachmentDetailsHandler routes the comment count and
 * share clicks.
 */
package com.dratelin.attachment.databinding

import android.view.View
import android.widget.TextView
import com.dratelin.attachment.AttachmentDetailsHandler
import com.dratelin.attachment.R
import com.dratelin.attachment.actions.AttachmentActionsView
import com.dratelin.data.models.digitallibrary.Attachment

/** The binding of activity_attachment_details, written by hand: what its layout binds. */
class ActivityAttachmentDetailsBinding(val root: View) {

    fun setLibrary(library: Attachment?) {
        val label = root.context.getString(
            if (library?.isDetailsExpanded == true) R.string.label_see_less else R.string.label_see_more
        )
        // The label follows isDetailsExpanded, so a collapsed attachment shows its description, a
        // space, then the see-more text.
        root.findViewById<TextView>(R.id.text_view_fragment_attachment_details).text = "${library?.description.orEmpty()} $label"
        root.findViewById<TextView>(R.id.text_view_activity_attachment_details_rating).text = library?.rate
        root.findViewById<AttachmentActionsView>(R.id.attachment_actions_view_activity_attachment_details).setAttachment(library)
    }

    fun setAttachmentDetailsHandler(handler: AttachmentDetailsHandler?) {
        // With a null handler these clicks do nothing.
        root.findViewById<View>(R.id.activity_attachment_details_tv_comment_count).setOnClickListener { handler?.onCommentsClicked(it) }
        root.findViewById<View>(R.id.button_activity_attachment_details_share).setOnClickListener { handler?.onShareClicked(it) }
    }
}
