/*
 * Lists the held attachment's sub-attachments as padded text rows. It reads the view model's
 * attachment on every count and bind, so it must be notified after that attachment changes.
 */
package com.dratelin.attachment

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The attachment's sub-attachments, the running one in bold. */
class SubAttachmentAdapter(private val viewModel: AttachmentDetailsViewModel) :
    RecyclerView.Adapter<SubAttachmentAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    private var onItemClickListener: ((TextView, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (TextView, Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount() = viewModel.attachment?.subAttachment?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(TextView(parent.context).apply {
        setPadding(32, 24, 32, 24)
    })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subAttachment = viewModel.attachment?.subAttachment?.get(position)
        holder.textView.text = subAttachment?.title
        holder.textView.setTypeface(null, if (subAttachment?.run == true) Typeface.BOLD else Typeface.NORMAL)
        // The position is read at click time, so it stays current after items move; it is
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.textView.setOnClickListener { onItemClickListener?.invoke(holder.textView, holder.bindingAdapterPosition) }
    }
}
