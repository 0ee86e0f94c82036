/*
 * Navigation arguments for the course actions sheet; fromBundle reads the serialized "course"
 * entry and gives null when it is absent.
 */
package com.dratelin.courses.teacher

import android.os.Bundle
import androidx.navigation.NavArgs
import com.dratelin.data.models.courses.Course

data class CourseActionsBottomSheetFragmentArgs(val course: Course? = null) : NavArgs {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CourseActionsBottomSheetFragmentArgs =
        CourseActionsBottomSheetFragmentArgs(bundle.getSerializable("course") as Course?)
  }
}
