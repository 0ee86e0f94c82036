/*
 * Feeds playback progress to the attachment details screen as local broadcasts carrying position,
 * duration and a taken-test flag, then checks how the screen reacts. For a student it expects a
 * read mark; for partner content it expects periodic progress posts, an assessment prompt past 80
 * percent, and a question flow that ends with a grade. Every broadcast names attachment a1, and
 * after each one the main looper runs once.
 */
package com.dratelin.attachment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.dratelin.LmsTest
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.utils.views.dialogs.messagebottomdialog.MessageBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoProgressTest : LmsTest() {

    private fun progress(position: Long, duration: Long = 0, hasTakenTest: Boolean = false) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("progress_exo_player_broadcast").putExtra("progress_value", position).putExtra("attachment_id", "a1")
                .putExtra("duration_value", duration).putExtra("has_taken_test", hasTakenTest)
        )
        // A condition that is already true still runs one 20 ms looper round, which delivers the
        // broadcast to its receiver.
        waitUntil { true }
    }

    /**
     * Opens partner attachment p1 and treats its stream URL as the sign that it has loaded.
     */
    private fun partner(isTestEnabled: Boolean = true) =
        open(Attachment(id = "p1", isPartnersLibrariesContent = true, isTestEnabled = isTestEnabled)).also {
            waitUntil { it.viewModel.attachment?.attachmentUrl != null }
        }

    /**
     * Returns the shown message sheet's root view, or null when no sheet is shown.
     */
    private fun AttachmentDetailsActivity.sheet(): ViewGroup? =
        supportFragmentManager.fragments.filterIsInstance<MessageBottomSheetFragment>().firstOrNull()?.view as ViewGroup?

    private fun AttachmentDetailsActivity.view(id: Int) = findViewById<TextView>(id)

    private fun count(call: String): Int {
        // Sleeps first so calls made on other threads have reached the stub's log. Counting cannot
        // be a wait, because the expected count may be zero.
        Thread.sleep(300)
        return lms.calls.count { it == call }
    }

    @Test
    fun aStudentsVideoIsMarkedReadOnceWhenPastConsiderWatched() {
        load("a1")
        // At 80 s no read call is made. Past that, 95 s and 100 s together produce exactly one, so
        // later positions do not send the mark again.
        progress(80_000)
        assertEquals(0, count("POST /attachments/a1/read"))
        progress(95_000)
        progress(100_000)
        waitUntil { "read/u1/a1" in lms.marks }
        assertEquals(1, count("POST /attachments/a1/read"))
    }

    @Test
    fun partnerProgressIsSentEveryTwentySecondsOfPlayback() {
        partner()
        // Positions are posted in whole seconds. 10 s posts nothing and 20 s posts "20"; 39 s adds
        // nothing, so one post exists before 40 s posts "40".
        progress(10_000)
        progress(20_000)
        waitUntil { lms.progress["u1/p1"] == "20" }
        progress(39_000)
        assertEquals(1, count("POST /attachments/p1/progress"))
        progress(40_000)
        waitUntil { lms.progress["u1/p1"] == "40" }
    }

    @Test
    fun pastEightyPercentTheTestPromptsGoShowsStartTest() {
        val activity = partner()
        // At 80 of 100 seconds no sheet appears, while 81 of 100 shows it, so the prompt starts
        // between those two points.
        progress(80_000, 100_000)
        assertEquals(null, activity.sheet())
        progress(81_000, 100_000)
        val sheet = activity.sheet()!!
        assertTrue(texts(sheet).contains("Video assessment\nTest what you learned from this video.\nGo"))
        assertFalse(activity.view(R.id.btn_start_test).isVisible)
        // The sheet's last child is its Go button, and tapping it reveals the start-test button.
        sheet.getChildAt(sheet.childCount - 1).performClick()
        assertTrue(activity.view(R.id.btn_start_test).isVisible)
    }

    @Test
    fun aStudentWithNoTestIsToldThereIsNoAssessment() {
        val activity = partner(isTestEnabled = false)
        progress(81_000, 100_000)
        assertTrue(texts(activity.sheet()!!).contains("This video has no assessment."))
    }

    @Test
    fun aTakenTestShowsStartTestAtOnce() {
        val activity = partner()
        // With the taken-test flag set, even 1 percent of the video shows the start-test button at
        // once.
        progress(1_000, 100_000, hasTakenTest = true)
        assertTrue(activity.view(R.id.btn_start_test).isVisible)
    }

    @Test
    fun theAssessmentPagesThroughTheQuestionsAndShowsTheGrade() {
        val activity = partner()
        val counter = activity.view(R.id.questions_counter_text_view)
        val next = activity.view(R.id.recycler_view_fragment_question_next)
        val previous = activity.view(R.id.recycler_view_fragment_question_previous)
        // A ViewPager2 holds its pages in an internal RecyclerView, which is its first child.
        val pages = activity.findViewById<ViewPager2>(R.id.recycler_view_fragment_question_details_pakistan_viewpager2).getChildAt(0) as ViewGroup
        // Retries until the page and its choice rows exist; the choices are the page's second
        // child.
        fun choose(choice: Int) = waitUntil {
            val choices = (pages.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? ViewGroup
            choices?.getChildAt(choice)?.performClick() != null
        }

        activity.view(R.id.btn_start_test).performClick()
        waitUntil { counter.text == "Question 1/2" }
        // Previous is hidden on the first question, and on the last question Next reads Submit.
        assertFalse(previous.isVisible)
        choose(1)
        next.performClick()
        waitUntil { counter.text == "Question 2/2" && next.text == "Submit" && previous.isVisible }
        // Going back and forward again keeps the first answer; only after that is the second
        // answer chosen and the test submitted.
        previous.performClick()
        waitUntil { counter.text == "Question 1/2" }
        next.performClick()
        choose(0)
        next.performClick()
        // Submitting shows the grade, renames the start button and hides the questions.
        waitUntil { activity.view(R.id.tv_grade).text == "Your grade is 2/2" }
        assertEquals("Re-take test", activity.view(R.id.btn_start_test).text)
        assertFalse(activity.findViewById<View>(R.id.cl_questions).isVisible)
    }
}
