/*
 * Builds one page per quiz question, each a question text above a radio group of its choices. The
 * checked choice is written straight into the view model's answers, keyed by question id, as a
 * zero-based index.
 */
package com.dratelin.attachment.video_assesment

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratelin.attachment.AttachmentDetailsViewModel

/** One question a page with its choices; the checked choice is kept as the question's answer. */
class VideoAssessmentQuestionsViewPagerAdapter(private val viewModel: AttachmentDetailsViewModel) :
    RecyclerView.Adapter<VideoAssessmentQuestionsViewPagerAdapter.ViewHolder>() {

    class ViewHolder(val page: LinearLayout) : RecyclerView.ViewHolder(page)

    override fun getItemCount() = viewModel.getQuestionsCount()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexed directly because getItemCount is this list's size.
        val question = viewModel.questionList[position]
        val context = holder.page.context
        val choices = RadioGroup(context)
        question.choices.orEmpty().forEachIndexed { index, choice ->
            choices.addView(RadioButton(context).apply {
                // Ids start at 1 and the listener subtracts 1, so the third choice has id 3 and is
                // stored as answer 2.
                id = index + 1
                text = choice
                isChecked = viewModel.answers[question.id] == index
            })
        }
        // Set after the buttons are added, so restoring a saved choice writes nothing; a question
        // with a null id records no answer.
        choices.setOnCheckedChangeListener { _, checkedId -> question.id?.let { viewModel.answers[it] = checkedId - 1 } }
        // Reused pages are emptied first so views of an earlier question do not pile up.
        holder.page.removeAllViews()
        holder.page.addView(TextView(context).apply { text = question.question })
        holder.page.addView(choices)
    }
}
