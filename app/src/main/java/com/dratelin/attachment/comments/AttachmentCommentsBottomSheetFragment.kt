/*
 * Shows and posts comments on one attachment in a bottom sheet. The companion's show puts the id
 * and a minimum height into the arguments and keeps the count callback in a field. onViewCreated
 * loads the list, and the send button posts a comment and redraws the list from the reply. Only a
 * posted comment reports a count back.
 */
package com.dratelin.attachment.comments

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.dratelin.attachment.R
import com.dratelin.core.fragments.BaseBottomSheetDialogFragment
import com.dratelin.data.models.BaseWrapper
import com.dratelin.data.models.attachment.AttachmentCommentsWrapper
import com.dratelin.data.repositories.AttachmentRepository
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The attachment's comments from the LMS, and a field that adds one. */
class AttachmentCommentsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    override val layoutId: Int = R.layout.fragment_attachment_comments_bottom_sheet

    @Inject
    lateinit var attachmentRepository: AttachmentRepository

    private var onCountChanged: ((Int?) -> Unit)? = null
    /**
     * Read from the arguments on each use; show always sets them, and requireArguments throws for
     * a sheet created any other way.
     */
    private val attachmentId get() = requireArguments().getString("attachmentId")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "height" gives 0, which leaves the sheet at its natural height.
        view.minimumHeight = requireArguments().getInt("height")
        val editText = view.findViewById<EditText>(R.id.edit_text_fragment_attachment_comments)
        load(view) { attachmentRepository.comments(attachmentId) }
        view.findViewById<View>(R.id.button_fragment_attachment_comments_send).setOnClickListener {
            val text = editText.text.toString()
            // Blank text, such as only spaces, sends nothing; the field is cleared either way,
            // before any reply arrives.
            if (text.isNotBlank()) load(view, notify = true) { attachmentRepository.addComment(attachmentId, text) }
            editText.text = null
        }
    }

    private fun load(view: View, notify: Boolean = false, request: suspend () -> BaseWrapper<AttachmentCommentsWrapper>) =
        lifecycleScope.launch {
            // A failed call, or a reply without data, leaves the shown list as it was.
            val comments = runCatching { request() }.getOrNull()?.data ?: return@launch
            view.findViewById<ListView>(R.id.list_view_fragment_attachment_comments).adapter = ArrayAdapter(
                view.context, android.R.layout.simple_list_item_1, comments.comments.orEmpty().map { "${it.userName}: ${it.text}" }
            )
            // A null count is passed on unchanged.
            if (notify) onCountChanged?.invoke(comments.count)
        }

    companion object {
        fun show(activity: AppCompatActivity, attachmentId: String?, height: Int, onCountChanged: (Int?) -> Unit) =
            AttachmentCommentsBottomSheetFragment().apply {
                arguments = bundleOf("attachmentId" to attachmentId, "height" to height)
                this.onCountChanged = onCountChanged
            }.show(activity.supportFragmentManager, null)
    }
}
