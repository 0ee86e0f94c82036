/*
 * Shows a bottom sheet of course actions for a teacher, where each of four rows opens another
 * screen and passes along the course this sheet received in its navigation arguments. When the
 * view is created, the rows are looked up by id first and then given click listeners. Each
 * listener builds a NavDirections value from CourseActionsBottomSheetFragmentDirections and hands
 * it to the NavController.
 */
package com.dratelin.courses.teacher

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dratelin.core.fragments.BaseBottomSheetDialogFragment
import com.dratelin.courses.R

/**
 * a bottom sheet that shows teacher some actions to take care upon a course like
 * take attendance & manage content.
 */
class CourseActionsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    override val layoutId: Int = R.layout.fragment_course_actions_bottom_sheet

    /**
     * Returns false, since the fragment needs nothing injected: everything it uses comes from its
     * layout and its navigation arguments.
     */
    override fun enableDependencyInjection(): Boolean = false

    /**
     * These fields are nullable because they are only set in findViews after the view exists, and
     * they stay null if an id is missing from the layout.
     */
    private var linearLayoutTakeAttendance: LinearLayout? = null
    private var linearLayoutManageContent: LinearLayout? = null
    private var linearLayoutAddBehavior: LinearLayout? = null
    private var linearLayoutAssignments: LinearLayout? = null

    /**
     * The navArgs delegate reads the arguments lazily, and they are only read inside click
     * handlers, so they are parsed on the first tap. The course inside them may be null and is
     * forwarded unchanged.
     */
    private val navArguments by navArgs<CourseActionsBottomSheetFragmentArgs>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViews must run before initListeners, because initListeners only attaches listeners
        // to fields that findViews has already filled.
        findViews()
        initListeners()
    }

    private fun findViews() {
        // view is set during onViewCreated, so these safe calls find the rows; a null view would
        // leave every row null and without a listener.
        linearLayoutTakeAttendance =
            view?.findViewById(R.id.linear_layout_fragment_course_actions_bottom_sheet_take_attendance)
        linearLayoutManageContent =
            view?.findViewById(R.id.linear_layout_fragment_course_actions_bottom_sheet_manage_content)
        linearLayoutAddBehavior =
            view?.findViewById(R.id.linear_layout_fragment_behavior_actions_bottom_sheet_manage_content)
        linearLayoutAssignments =
            view?.findViewById(R.id.linear_layout_fragment_course_actions_bottom_sheet_assignments)
    }

    private fun initListeners() {
        linearLayoutTakeAttendance?.setOnClickListener {
            val directions = CourseActionsBottomSheetFragmentDirections
                .takeAttendanceDirection(navArguments.course)
            findNavController()
                .navigate(directions)
        }
        linearLayoutManageContent?.setOnClickListener {
            // The title comes from the course's courseTitle, so a null course gives a null title.
            val directions = CourseActionsBottomSheetFragmentDirections
                .manageContentDirection(navArguments.course?.courseTitle, navArguments.course)
            findNavController()
                .navigate(directions)
        }

        linearLayoutAddBehavior?.setOnClickListener {
            findNavController().navigate(
                CourseActionsBottomSheetFragmentDirections.addBehaviorDirection(
                    course = navArguments.course
                )
            )
        }

        // Only course and isFromCourse = true are passed, so selectedFilter stays "Homework" and
        // notificationBody stays null.
        linearLayoutAssignments?.setOnClickListener {
            findNavController().navigate(
                CourseActionsBottomSheetFragmentDirections.assignmentDirection(
                    course = navArguments.course,
                    isFromCourse = true
                )
            )
        }
    }
}
