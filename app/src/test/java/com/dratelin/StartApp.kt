/*
 * Prints, rather than asserts, what two screens show. It opens the course actions sheet for a
 * course through the launcher's nav controller, then opens the details of attachment a1. It waits
 * for each screen to fill before printing its texts.
 */
package com.dratelin

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.dratelin.attachment.R
import com.dratelin.data.models.courses.Course
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.navigation.MainActivity
import org.junit.Test

/** Starts the app under Robolectric against the LMS stand-in and prints what each screen shows (see README). */
class StartApp : LmsTest() {
    @Test
    fun start() {
        val host = start(MainActivity::class.java).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        host.navController.navigate(R.id.courseActionsBottomSheetFragment, bundleOf("course" to Course("Biology")))
        // A second child fragment means the sheet has been added next to the start destination.
        waitUntil { host.childFragmentManager.fragments.size > 1 }
        println("== Launcher, the course actions sheet of Biology:\n" + texts(host.childFragmentManager.fragments.last().requireView()))

        val details = open(Attachment(id = "a1"))
        // A non-empty comment count is taken to mean the details have finished loading.
        waitUntil { details.findViewById<TextView>(R.id.activity_attachment_details_tv_comment_count).text.isNotEmpty() }
        println("== Attachment details, ${details.supportActionBar?.title}:\n" + texts(details.findViewById(android.R.id.content)))
    }
}
