/*
 * Base class for the Robolectric tests. Each instance holds the application, an LmsStub, Prefs for
 * the application, and the activity controllers it has created. Before each test, signIn fills
 * Prefs with the stub's base URL, a token, a user id and the student role. After each test, close
 * shuts down every recorded activity and then the stub. start, open and load create activities,
 * and waitUntil runs the main looper while polling a condition, because screens fill in through
 * queued work.
 */
package com.dratelin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.dratelin.attachment.AttachmentDetailsActivity
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.data.models.user.UserRole
import com.dratelin.data.prefs.Prefs
import com.dratelin.lms.LmsStub
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app under Robolectric against the LMS stand-in, signed in as the student Sara. */
@RunWith(RobolectricTestRunner::class)
abstract class LmsTest {
    val app = RuntimeEnvironment.getApplication()
    val lms = LmsStub()
    val prefs = Prefs(app)
    /**
     * Each start adds its controller here, so that close can shut every activity the test created.
     */
    val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun signIn() {
        // These values are set before any activity starts. A test that needs other values changes
        // them before it calls start or load.
        prefs.baseUrl = lms.baseUrl
        prefs.authenticationToken = "token-sara"
        prefs.userId = "u1"
        prefs.userRole = UserRole.STUDENT
        // FileProvider keeps its roots across tests, while each test gets another files folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun close() {
        controllers.forEach { it.close() }
        lms.close()
    }

    /**
     * The controller is recorded before setup runs, so close reaches it even if setup throws.
     * setup then takes the activity through create, start, resume and visible.
     */
    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).also { controllers += it }.setup().get()

    fun open(attachment: Attachment) =
        start(AttachmentDetailsActivity::class.java, Intent(app, AttachmentDetailsActivity::class.java).putExtra("attachment", attachment))

    /**
     * Returns once the action bar has a title, which the tests take to mean the attachment has
     * loaded; if no title ever appears, the wait times out.
     */
    fun load(id: String) = open(Attachment(id = id)).also { activity -> waitUntil { activity.supportActionBar?.title != null } }

    /**
     * Polls for up to 10 seconds. Each round runs the main-looper tasks due within the next 20 ms
     * and then checks the condition, so even a condition that is already true costs one round.
     * Past the deadline, check throws IllegalStateException with the message "timed out".
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short real sleep gives other threads time to progress between rounds.
            Thread.sleep(10)
        }
    }

    /** Every text that [view] and its children show. */
    fun texts(view: View): String = when {
        // isShown also checks the ancestors, so views inside a hidden parent add nothing.
        !view.isShown -> ""
        view is TextView -> view.text.toString()
        // Empty child texts are dropped before joining, so no blank lines appear. For example,
        // children "A", "" and "B" give "A\nB".
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
        else -> ""
    }
}
