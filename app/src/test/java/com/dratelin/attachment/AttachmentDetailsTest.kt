package com.dratelin.attachment

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.dratelin.LmsTest
import com.dratelin.data.models.digitallibrary.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AttachmentDetailsTest : LmsTest() {

    private fun AttachmentDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AttachmentDetailsActivity.frame() = texts(findViewById(R.id.frame_layout_activity_attachment_details_attachment))

    @Test
    fun detailsShowEachAttachmentWithItsOwnTexts() {
        val video = open(Attachment(id = "a1"))
        waitUntil { video.supportActionBar?.title == "Photosynthesis" }
        assertEquals("How plants turn light into food. see more", video.text(R.id.text_view_fragment_attachment_details))
        assertEquals("4", video.text(R.id.text_view_activity_attachment_details_rating))
        assertEquals("Photosynthesis\nVIDEO\n/files/photosynthesis.mp4\n/files/leaf.png\n⬇", video.frame())
        assertEquals("Watch it to the end", ShadowToast.getTextOfLatestToast())
        waitUntil { video.text(R.id.activity_attachment_details_tv_comment_count) == "Comments 2" }

        val file = open(Attachment(id = "a2"))
        waitUntil { file.supportActionBar?.title == "Fractions worksheet" }
        assertEquals("Fractions worksheet\nFILE\n/files/fractions.pdf", file.frame())
        assertEquals("5", file.text(R.id.text_view_activity_attachment_details_rating))
    }

    @Test
    fun partnerContentGetsItsStreamUrlAndNoComments() {
        val activity = open(Attachment(id = "p1", title = "Story time", isPartnersLibrariesContent = true))
        waitUntil { activity.viewModel.attachment?.attachmentUrl == "https://partner.example/p1.m3u8" }
        assertEquals("Story time", activity.supportActionBar?.title)
        assertEquals(listOf("GET /attachments/p1/stream"), lms.calls)
    }

    @Test
    fun missingTokenShowsTheErrorAndRetryLoadsAgain() {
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
        val activity = open(Attachment(id = "a1"))
        waitUntil { activity.supportActionBar?.title == "Photosynthesis" }
        val details = activity.findViewById<TextView>(R.id.text_view_fragment_attachment_details)
        details.performClick()
        assertEquals(Int.MAX_VALUE, details.maxLines)
        assertEquals("How plants turn light into food. see less", details.text.toString())
        details.performClick()
        assertEquals(3, details.maxLines)
        assertEquals("How plants turn light into food. see more", details.text.toString())
    }

    @Test
    fun pauseTearsTheFrameDownAndResumeBuildsItAgain() {
        val activity = open(Attachment(id = "a1"))
        waitUntil { activity.supportActionBar?.title == "Photosynthesis" }
        val frame = activity.findViewById<FrameLayout>(R.id.frame_layout_activity_attachment_details_attachment)
        prefs.fullScreenProgress = 5000
        controllers.last().pause()
        assertEquals(0, frame.childCount)
        assertEquals(0L, prefs.fullScreenProgress)
        controllers.last().resume()
        assertEquals("Photosynthesis", texts(frame).lines().first())
    }
}
