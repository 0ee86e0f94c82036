/*
 * Checks the attachment details screen against the attachments the LmsStub serves. It covers the
 * texts and frame contents for each attachment, partner content that loads only a stream URL, the
 * error view and retry, the expandable description, pausing and resuming, the comments sheet, and
 * sharing. Each test starts as the signed-in student set up by LmsTest, and waits with waitUntil
 * for work that lands on the main looper.
 */
package com.dratelin.attachment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.isVisible
import com.dratelin.LmsTest
import com.dratelin.attachment.comments.AttachmentCommentsBottomSheetFragment
import com.dratelin.attachment.share.PartnerLibraryShareActivity
import com.dratelin.data.models.digitallibrary.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AttachmentDetailsTest : LmsTest() {

    /**
     * Converts the text to a String so it can be compared with string literals.
     */
    private fun AttachmentDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns every shown text inside the attachment frame, one per line.
     */
    private fun AttachmentDetailsActivity.frame() = texts(findViewById(R.id.frame_layout_activity_attachment_details_attachment))

    @Test
    fun detailsShowEachAttachmentWithItsOwnTexts() {
        val video = load("a1")
        assertEquals("Photosynthesis", video.supportActionBar?.title)
        assertEquals("How plants turn light into food. see more", video.text(R.id.text_view_fragment_attachment_details))
        assertEquals("4", video.text(R.id.text_view_activity_attachment_details_rating))
        // The frame lists the title, type, file path and image path, one per line, in the order
        // texts() walks the children.
        assertEquals("Photosynthesis\nVIDEO\n/files/photosynthesis.mp4\n/files/leaf.png\n⬇", video.frame())
        assertEquals("Watch it to the end", ShadowToast.getTextOfLatestToast())
        // The comment count is filled in separately from the title, so it needs its own wait.
        waitUntil { video.text(R.id.activity_attachment_details_tv_comment_count) == "Comments 2" }

        val file = load("a2")
        assertEquals("Fractions worksheet", file.supportActionBar?.title)
        assertEquals("Fractions worksheet\nFILE\n/files/fractions.pdf", file.frame())
        assertEquals("5", file.text(R.id.text_view_activity_attachment_details_rating))
    }

    @Test
    fun partnerContentGetsItsStreamUrlAndNoComments() {
        val activity = open(Attachment(id = "p1", title = "Story time", isPartnersLibrariesContent = true))
        // Partner content is selected by the flag on the Attachment that is passed in, and the
        // wait ends once the view model holds the stream URL.
        waitUntil { activity.viewModel.attachment?.attachmentUrl == "https://partner.example/p1.m3u8" }
        assertEquals("Story time", activity.supportActionBar?.title)
        // The stub logs exactly one call, so for partner content neither the details nor the
        // comments are fetched.
        assertEquals(listOf("GET /attachments/p1/stream"), lms.calls)
    }

    @Test
    fun missingTokenShowsTheErrorAndRetryLoadsAgain() {
        // With no token the request fails, and the error view shows text starting with HTTP 401.
        prefs.authenticationToken = null
        val activity = open(Attachment(id = "a1"))
        val errorView = activity.findViewById<View>(R.id.error_view_activity_attachment_details)
        waitUntil { errorView.isVisible }
        assertTrue(texts(errorView).startsWith("HTTP 401"))

        prefs.authenticationToken = "token-sara"
        (errorView as ViewGroup).getChildAt(1).performClick()
        waitUntil { activity.supportActionBar?.title == "Photosynthesis" }
        assertFalse(errorView.isVisible)
    }

    @Test
    fun tappingTheDetailsTextShowsAllLinesOrThree() {
        val activity = load("a1")
        val details = activity.findViewById<TextView>(R.id.text_view_fragment_attachment_details)
        // Each tap toggles the text between no line limit ending in "see less" and three lines
        // ending in "see more".
        details.performClick()
        assertEquals(Int.MAX_VALUE, details.maxLines)
        assertEquals("How plants turn light into food. see less", details.text.toString())
        details.performClick()
        assertEquals(3, details.maxLines)
        assertEquals("How plants turn light into food. see more", details.text.toString())
    }

    @Test
    fun pauseTearsTheFrameDownAndResumeBuildsItAgain() {
        val activity = load("a1")
        val frame = activity.findViewById<FrameLayout>(R.id.frame_layout_activity_attachment_details_attachment)
        // A nonzero value is stored first so that the reset to 0 on pause can be seen.
        prefs.fullScreenProgress = 5000
        // controllers.last() is this test's activity, because load added it last.
        controllers.last().pause()
        assertEquals(0, frame.childCount)
        assertEquals(0L, prefs.fullScreenProgress)
        controllers.last().resume()
        // Only the first line is checked; it shows that resume rebuilt the frame with the title on
        // top.
        assertEquals("Photosynthesis", texts(frame).lines().first())
    }

    @Test
    fun theCommentsSheetListsAndAddsCommentsAndTheCountFollows() {
        val activity = load("a1")
        val count = activity.findViewById<TextView>(R.id.activity_attachment_details_tv_comment_count)
        waitUntil { count.text == "Comments 2" }
        // Tapping the count opens the comments sheet, and single() requires it to be the
        // activity's only fragment.
        count.performClick()
        waitUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        val sheet = (activity.supportFragmentManager.fragments.single() as AttachmentCommentsBottomSheetFragment).requireView()
        val list = sheet.findViewById<ListView>(R.id.list_view_fragment_attachment_comments)
        waitUntil { list.adapter?.count == 2 }
        assertEquals("Omar: Watch the second part too.", list.adapter.getItem(0))

        val send = sheet.findViewById<TextView>(R.id.button_fragment_attachment_comments_send)
        // This first send runs with an empty field. The later check that exactly one POST was made
        // shows that an empty comment is not sent.
        send.performClick()
        sheet.findViewById<EditText>(R.id.edit_text_fragment_attachment_comments).setText("I liked part 2")
        send.performClick()
        waitUntil { count.text == "Comments 3" }
        assertEquals("Sara: I liked part 2", list.adapter.getItem(2))
        // lms.state is a JSON tree, and the stub's own comment list for a1 must now hold three
        // entries.
        assertEquals(3, lms.state["comments"].asJsonObject["a1"].asJsonArray.size())
        assertEquals(1, lms.calls.count { it == "POST /attachments/a1/comments" })
    }

    @Test
    fun shareOffersTheTitleAndLink() {
        val activity = load("a1")
        // Share only starts PartnerLibraryShareActivity; the test then runs that activity itself
        // with the captured intent.
        activity.findViewById<TextView>(R.id.button_activity_attachment_details_share).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PartnerLibraryShareActivity::class.java.name, started.component?.className)

        val share = start(PartnerLibraryShareActivity::class.java, started)
        val chooser = shadowOf(share).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT, which offers the title as subject and
        // the file path as text. The share activity finishes itself afterwards.
        val offered = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Photosynthesis", offered.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("/files/photosynthesis.mp4", offered.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(true, share.isFinishing)
    }
}
