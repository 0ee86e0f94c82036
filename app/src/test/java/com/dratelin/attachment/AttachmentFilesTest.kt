/*
 * Checks what the attachment details screen does when its frame is tapped for each kind of
 * content, along with the like, understood, download and rating features. A video, a file, a SCORM
 * item and a website each lead to a different started activity. Tests that download grant the
 * application the write-storage permission first. Results are checked in the UI and in the calls
 * and marks the LmsStub records.
 */
package com.dratelin.attachment

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.dratelin.LmsTest
import com.dratelin.core.utils.android.WebViewActivity
import com.dratelin.data.models.user.UserRole
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AttachmentFilesTest : LmsTest() {

    private fun AttachmentDetailsActivity.tapFrame() =
        findViewById<View>(R.id.frame_layout_activity_attachment_details_attachment).performClick()

    /**
     * The activity is started after background work, so this waits first. peek leaves the intent
     * queued, and nextStartedActivity then takes it, so each call consumes one intent.
     */
    private fun AttachmentDetailsActivity.startedActivity(): Intent {
        waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun likeAndUnderstoodAreSavedOnTheLmsAndShown() {
        val activity = load("a1")
        val actions = activity.findViewById<ViewGroup>(R.id.attachment_actions_view_activity_attachment_details)
        // Child 0 of the actions view toggles liked, child 1 toggles understood, and child 2 saves
        // offline, as the waits and assertions below show.
        actions.getChildAt(0).performClick()
        waitUntil { activity.viewModel.attachment?.liked == true }
        actions.getChildAt(1).performClick()
        waitUntil { activity.viewModel.attachment?.understood == true }
        // The stub records each mark as action/user/attachment.
        assertTrue("like/u1/a1" in lms.marks && "understand/u1/a1" in lms.marks)
        assertTrue((actions.getChildAt(0) as CheckBox).isChecked && (actions.getChildAt(1) as CheckBox).isChecked)
    }

    @Test
    fun aFileIsDownloadedOnceAndOpenedInAViewerWithItsMimeType() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = load("a2")
        activity.tapFrame()
        // The download toast comes first; only after it is the viewer activity expected.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please wait, the file is downloading" }
        val viewer = activity.startedActivity()
        assertEquals("application/pdf", viewer.type)
        // The viewer's data URI resolves through the application's content resolver to the
        // downloaded bytes.
        assertEquals("%PDF-1.4 fractions exercises", app.contentResolver.openInputStream(viewer.data!!)!!.reader().readText())

        // A second tap opens the same URI, and the stub counts only one GET for the file in total.
        activity.tapFrame()
        assertEquals(viewer.data, activity.startedActivity().data)
        assertEquals(1, lms.calls.count { it == "GET /files/fractions.pdf" })
    }

    @Test
    fun withNoViewerTheToastSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With checkActivities(true), Robolectric throws when no activity matches an intent, so
        // opening the viewer fails and the toast reports it.
        shadowOf(app).checkActivities(true)
        load("a2").tapFrame()
        waitUntil { ShadowToast.getTextOfLatestToast() == "There is no application to open this file" }
    }

    @Test
    fun anAttachmentThatNeedsNoCacheFileOpensItsDescription() {
        val activity = load("a2")
        // When this flag is turned off after loading, a tap opens the description text as a URI
        // instead of downloading.
        activity.viewModel.attachment?.isCacheFileNeeded = false
        activity.tapFrame()
        assertEquals("Exercises on fractions.".toUri(), activity.startedActivity().data)
    }

    @Test
    fun scormOpensACustomTabWithTheUserAndCourse() {
        val activity = load("a3")
        activity.tapFrame()
        // The URL carries the attachment id, the token, the course id and the user id as query
        // parameters.
        assertEquals(
            "https://lms.example//WebViews/webview_scorm?aidh=a3&Authtoken=token-sara&cid=c3&user_id=u1",
            activity.startedActivity().dataString
        )
    }

    @Test
    fun websiteContentOpensTheWebView() {
        val activity = load("a4")
        activity.tapFrame()
        val webView = activity.startedActivity()
        assertEquals(WebViewActivity::class.java.name, webView.component?.className)
        assertEquals("https://museum.example/", webView.getStringExtra("url"))
        assertEquals("Science museum", webView.getStringExtra("title"))
    }

    @Test
    fun pickingASubAttachmentSwapsTheFrame() {
        val activity = load("a1")
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_activity_attachment_details_sub_videos)
        // Two rows appear once the sub attachments are bound. Tapping the second row bolds it,
        // puts its video and image paths into the frame, and marks only it as run.
        waitUntil { list.childCount == 2 }
        list.getChildAt(1).performClick()
        waitUntil { (list.getChildAt(1) as TextView).typeface?.style == Typeface.BOLD }
        val frame = texts(activity.findViewById(R.id.frame_layout_activity_attachment_details_attachment))
        assertTrue(frame.contains("/files/part2.mp4\n/files/part2.png"))
        assertEquals(listOf(false, true), activity.viewModel.attachment?.subAttachment?.map { it.run })
    }

    @Test
    fun theActionsViewsDownloadForTheUsersRole() {
        val file = load("a2")
        val download = file.findViewById<ViewGroup>(R.id.attachment_download_action_view_student_guardian_attachment_details)
        assertTrue(download.isVisible)
        download.getChildAt(0).performClick()
        // A disabled control is taken to mean the download has finished.
        waitUntil { !download.getChildAt(0).isEnabled }
        assertTrue(File(file.viewModel.storage, "fractions.pdf").isFile)

        val video = load("a1")
        val saveOffline = video.findViewById<ViewGroup>(R.id.attachment_actions_view_activity_attachment_details).getChildAt(2)
        saveOffline.performClick()
        waitUntil { !saveOffline.isEnabled }
        assertTrue(File(video.viewModel.offlineStorage, "photosynthesis.mp4").isFile)

        // The role is changed before the next load, and for a teacher the student and guardian
        // download view is hidden.
        prefs.userRole = UserRole.TEACHER
        assertFalse(load("a2").findViewById<View>(R.id.attachment_download_action_view_student_guardian_attachment_details).isVisible)
    }

    @Test
    fun aChangedRatingIsShown() {
        val activity = load("a1")
        // A local broadcast with action RATING_CHANGED and a new_rating string replaces the shown
        // rating.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("RATING_CHANGED").putExtra("new_rating", "3"))
        waitUntil { activity.findViewById<TextView>(R.id.text_view_activity_attachment_details_rating).text == "3" }
    }
}
