/*
 * Checks navigation out of the course actions sheet and through the forwarding directions of its
 * Directions class. Each row tap or navigate call must land on the expected destination with
 * exactly the expected arguments. The host is the launcher's NavHostFragment, created the first
 * time a test uses it. arrive waits for the destination and returns the arguments of the top back
 * stack entry.
 */
package com.dratelin.courses.teacher

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import androidx.navigation.fragment.NavHostFragment
import com.dratelin.LmsTest
import com.dratelin.data.models.courses.Course
import com.dratelin.data.models.selection.Selectable
import com.dratelin.navigation.MainActivity
import com.dratelin.navigation.R
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CourseActionsTest : LmsTest() {
    private val course = Course("Biology")
    private val host by lazy {
        start(MainActivity::class.java).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    }

    private fun arrive(destination: Int): Bundle {
        waitUntil { host.navController.currentDestination?.id == destination }
        // !! fails the test if the top entry carries no arguments.
        return host.navController.currentBackStackEntry!!.arguments!!
    }

    private fun tapRow(row: Int, destination: Int): Bundle {
        // The sheet is opened again for each row tested.
        host.navController.navigate(R.id.courseActionsBottomSheetFragment, bundleOf("course" to course))
        // Waits until the sheet is the last child fragment, since the row is looked up in that
        // fragment's view.
        waitUntil { host.childFragmentManager.fragments.lastOrNull() is CourseActionsBottomSheetFragment }
        host.childFragmentManager.fragments.last().requireView().findViewById<View>(row).performClick()
        return arrive(destination)
    }

    @Test
    fun eachRowOfTheSheetLeavesForItsDestinationWithItsArguments() {
        // assertSame requires the destination to receive the very Course object that was passed
        // in.
        assertSame(course, tapRow(R.id.linear_layout_fragment_course_actions_bottom_sheet_take_attendance, R.id.takeAttendance)["course"])
        val content = tapRow(R.id.linear_layout_fragment_course_actions_bottom_sheet_manage_content, R.id.manageContent)
        assertEquals("Biology", content["title"])
        assertSame(course, content["course"])
        assertSame(course, tapRow(R.id.linear_layout_fragment_behavior_actions_bottom_sheet_manage_content, R.id.addBehavior)["course"])
        val assignments = tapRow(R.id.linear_layout_fragment_course_actions_bottom_sheet_assignments, R.id.assignments)
        // The assignments destination also gets isFromCourse true, a Homework filter, and a
        // notification_body key with a null value.
        assertEquals(listOf(course, true, "Homework", null), listOf("course", "isFromCourse", "selectedFilter", "notification_body").map { assignments[it] })
    }

    private fun check(directions: NavDirections, destination: Int, vararg expected: Pair<String, Any?>) {
        host.navController.navigate(directions)
        val arguments = arrive(destination)
        // Every key in the arguments is compared, so an extra or missing argument fails the check
        // just as a wrong value does.
        assertEquals(mapOf(*expected), arguments.keySet().associateWith { arguments[it] })
    }

    @Test
    fun theForwardersReachTheAppWideDestinationsWithTheirArguments() {
        val date = Date(0)
        val choices = arrayOf(Selectable("1", "Grade 1"))
        // Arguments left out of each call still reach the destination, as null under their keys.
        with(CourseActionsBottomSheetFragmentDirections) {
            check(listBottomSheetFragmentDirection("grade", "Grade", choices, "1"),
                R.id.listBottomSheet, "key" to "grade", "title" to "Grade", "selectableList" to choices, "selectedId" to "1")
            check(listFragmentDirection("grade", null, choices),
                R.id.list, "key" to "grade", "title" to null, "selectableList" to choices, "selectedId" to null)
            check(timeHourMinuteAmPmActionDirection("start", "Start", date),
                R.id.timeHourMinuteAmPm, "key" to "start", "title" to "Start", "selectedTime" to date)
            check(timeHourMinuteSecondActionDirection("length", null, maxTime = date),
                R.id.timeHourMinuteSecond, "key" to "length", "title" to null, "selectedTime" to null, "maxTime" to date)
            check(dateActionDirection("day", "Day", minimumDate = date), R.id.date,
                "key" to "day", "title" to "Day", "selectedDate" to null, "minimumDate" to date, "maximumDate" to null)
            // Both message-style checks share these six pairs, including the defaults -1 and
            // false; messageActionDirection only adds key in front.
            val message = arrayOf("image" to -1, "title" to "Leave?", "message" to null, "buttonRightText" to "Yes",
                "buttonLeftText" to null, "cancelable" to false)
            check(messageActionDirection("leave", title = "Leave?", buttonRightText = "Yes"),
                R.id.message, "key" to "leave", *message)
            check(alertDialogActionDirection(title = "Leave?", buttonRightText = "Yes"),
                R.id.alertDialog, *message)
        }
    }
}
