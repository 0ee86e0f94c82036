/*
 * Builds the NavDirections for the actions that leave the course actions sheet. Each private data
 * class pairs a navigation action id with a Bundle of arguments stored under fixed string keys,
 * and the companion factories return them typed only as NavDirections. A NavController then asks
 * for getActionId and getArguments. The shared pickers and dialogs are delegated to
 * NavigationActivityMainDirections, so they keep the ids and argument packing defined there.
 */
package com.dratelin.courses.teacher

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dratelin.data.models.courses.Course
import com.dratelin.data.models.selection.Selectable
import com.dratelin.navigation.NavigationActivityMainDirections
import com.dratelin.navigation.R
import java.io.Serializable
import java.util.Date

/**
 * The private constructor stops instances from being made, so callers go only through the
 * companion factories.
 */
class CourseActionsBottomSheetFragmentDirections private constructor() {
  /**
   * As a data class, two directions with equal course values compare equal.
   */
  private data class TakeAttendanceDirection(
    val course: Course? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.takeAttendanceDirection

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Decides at runtime how Course is stored. Parcelable is checked first, so a type
      // implementing both interfaces goes in as Parcelable. If Course implements neither, the
      // "course" key is left out of the bundle entirely. A null course is still written under the
      // key with a null value.
      if (Parcelable::class.java.isAssignableFrom(Course::class.java)) {
        result.putParcelable("course", this.course as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Course::class.java)) {
        result.putSerializable("course", this.course as Serializable?)
      }
      return result
    }
  }

  private data class ManageContentDirection(
    val title: String?,
    val course: Course? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.manageContentDirection

    override fun getArguments(): Bundle {
      val result = Bundle()
      // A null title is stored as a null string under "title", not skipped.
      result.putString("title", this.title)
      if (Parcelable::class.java.isAssignableFrom(Course::class.java)) {
        result.putParcelable("course", this.course as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Course::class.java)) {
        result.putSerializable("course", this.course as Serializable?)
      }
      return result
    }
  }

  private data class AddBehaviorDirection(
    val course: Course? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.addBehaviorDirection

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(Course::class.java)) {
        result.putParcelable("course", this.course as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Course::class.java)) {
        result.putSerializable("course", this.course as Serializable?)
      }
      return result
    }
  }

  private data class AssignmentDirection(
    val course: Course? = null,
    val isFromCourse: Boolean = false,
    val selectedFilter: String = "Homework",
    val notificationBody: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.assignmentDirection

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(Course::class.java)) {
        result.putParcelable("course", this.course as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Course::class.java)) {
        result.putSerializable("course", this.course as Serializable?)
      }
      // The destination must read these exact keys. The last one is spelled "notification_body",
      // unlike the camel-case keys beside it.
      result.putBoolean("isFromCourse", this.isFromCourse)
      result.putString("selectedFilter", this.selectedFilter)
      result.putString("notification_body", this.notificationBody)
      return result
    }
  }

  companion object {
    fun takeAttendanceDirection(course: Course? = null): NavDirections =
        TakeAttendanceDirection(course)

    /**
     * ActionOnlyNavDirections carries only the action id and an empty argument bundle.
     */
    fun editAttendanceDirection(): NavDirections = ActionOnlyNavDirections(R.id.editAttendanceDirection)

    /**
     * The title is required and has no default, while course defaults to null.
     */
    fun manageContentDirection(title: String?, course: Course? = null):
        NavDirections = ManageContentDirection(title, course)

    fun addBehaviorDirection(course: Course? = null): NavDirections = AddBehaviorDirection(course)

    /**
     * For example, assignmentDirection(course = c, isFromCourse = true) yields a bundle with
     * course c, isFromCourse true, selectedFilter "Homework" and notification_body null.
     */
    fun assignmentDirection(
      course: Course? = null,
      isFromCourse: Boolean = false,
      selectedFilter: String = "Homework",
      notificationBody: String? = null
    ): NavDirections = AssignmentDirection(course, isFromCourse, selectedFilter, notificationBody)

    /**
     * This and the factories below only forward to NavigationActivityMainDirections with the same
     * arguments in the same order.
     */
    fun listBottomSheetFragmentDirection(
      key: String,
      title: String?,
      selectableList: Array<Selectable>,
      selectedId: String? = null
    ): NavDirections = NavigationActivityMainDirections.listBottomSheetFragmentDirection(key, title,
        selectableList, selectedId)

    fun listFragmentDirection(
      key: String,
      title: String?,
      selectableList: Array<Selectable>,
      selectedId: String? = null
    ): NavDirections = NavigationActivityMainDirections.listFragmentDirection(key, title,
        selectableList, selectedId)

    fun timeHourMinuteAmPmActionDirection(
      key: String,
      title: String?,
      selectedTime: Date? = null
    ): NavDirections = NavigationActivityMainDirections.timeHourMinuteAmPmActionDirection(key,
        title, selectedTime)

    fun timeHourMinuteSecondActionDirection(
      key: String,
      title: String?,
      selectedTime: Date? = null,
      maxTime: Date? = null
    ): NavDirections = NavigationActivityMainDirections.timeHourMinuteSecondActionDirection(key,
        title, selectedTime, maxTime)

    fun dateActionDirection(
      key: String,
      title: String?,
      selectedDate: Date? = null,
      minimumDate: Date? = null,
      maximumDate: Date? = null
    ): NavDirections = NavigationActivityMainDirections.dateActionDirection(key, title,
        selectedDate, minimumDate, maximumDate)

    /**
     * image defaults to -1 and cancelable to false. These values are passed straight through to
     * the delegated factory.
     */
    fun messageActionDirection(
      key: String,
      image: Int = -1,
      title: String? = null,
      message: String? = null,
      buttonRightText: String? = null,
      buttonLeftText: String? = null,
      cancelable: Boolean = false
    ): NavDirections = NavigationActivityMainDirections.messageActionDirection(key, image,
        title, message, buttonRightText, buttonLeftText, cancelable)

    /**
     * Takes the same parameters as messageActionDirection except key.
     */
    fun alertDialogActionDirection(
      image: Int = -1,
      title: String? = null,
      message: String? = null,
      buttonRightText: String? = null,
      buttonLeftText: String? = null,
      cancelable: Boolean = false
    ): NavDirections = NavigationActivityMainDirections.alertDialogActionDirection(image,
        title, message, buttonRightText, buttonLeftText, cancelable)
  }
}
