package com.dratelin.navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.dratelin.data.models.selection.Selectable
import java.util.Date

/**
 * The global actions of the app's navigation graph: the shared pickers and dialogs that any screen opens.
 */
class NavigationActivityMainDirections private constructor() {
  /**
   * The list picker, as a bottom sheet or as a screen: the same arguments under either action.
   */
  private data class ListDirection(
    private val id: Int,
    val key: String,
    val title: String?,
    val selectableList: Array<Selectable>,
    val selectedId: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = id

    override fun getArguments(): Bundle = bundleOf("key" to key, "title" to title,
        "selectableList" to selectableList, "selectedId" to selectedId)
  }

  private data class TimeHourMinuteAmPmActionDirection(
    val key: String,
    val title: String?,
    val selectedTime: Date? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.timeHourMinuteAmPmActionDirection

    override fun getArguments(): Bundle = bundleOf("key" to key, "title" to title,
        "selectedTime" to selectedTime)
  }

  private data class TimeHourMinuteSecondActionDirection(
    val key: String,
    val title: String?,
    val selectedTime: Date? = null,
    val maxTime: Date? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.timeHourMinuteSecondActionDirection

    override fun getArguments(): Bundle = bundleOf("key" to key, "title" to title,
        "selectedTime" to selectedTime, "maxTime" to maxTime)
  }

  private data class DateActionDirection(
    val key: String,
    val title: String?,
    val selectedDate: Date? = null,
    val minimumDate: Date? = null,
    val maximumDate: Date? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.dateActionDirection

    override fun getArguments(): Bundle = bundleOf("key" to key, "title" to title,
        "selectedDate" to selectedDate, "minimumDate" to minimumDate, "maximumDate" to maximumDate)
  }

  /**
   * The message sheet takes a key to answer under; the alert dialog takes none.
   */
  private data class MessageDirection(
    private val id: Int,
    val key: String?,
    val image: Int = -1,
    val title: String? = null,
    val message: String? = null,
    val buttonRightText: String? = null,
    val buttonLeftText: String? = null,
    val cancelable: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = id

    override fun getArguments(): Bundle {
      val result = bundleOf("image" to image, "title" to title, "message" to message,
          "buttonRightText" to buttonRightText, "buttonLeftText" to buttonLeftText, "cancelable" to cancelable)
      if (key != null) result.putString("key", key)
      return result
    }
  }

  companion object {
    fun listBottomSheetFragmentDirection(
      key: String,
      title: String?,
      selectableList: Array<Selectable>,
      selectedId: String? = null
    ): NavDirections = ListDirection(R.id.listBottomSheetFragmentDirection, key, title, selectableList,
        selectedId)

    fun listFragmentDirection(
      key: String,
      title: String?,
      selectableList: Array<Selectable>,
      selectedId: String? = null
    ): NavDirections = ListDirection(R.id.listFragmentDirection, key, title, selectableList, selectedId)

    fun timeHourMinuteAmPmActionDirection(
      key: String,
      title: String?,
      selectedTime: Date? = null
    ): NavDirections = TimeHourMinuteAmPmActionDirection(key, title, selectedTime)

    fun timeHourMinuteSecondActionDirection(
      key: String,
      title: String?,
      selectedTime: Date? = null,
      maxTime: Date? = null
    ): NavDirections = TimeHourMinuteSecondActionDirection(key, title, selectedTime, maxTime)

    fun dateActionDirection(
      key: String,
      title: String?,
      selectedDate: Date? = null,
      minimumDate: Date? = null,
      maximumDate: Date? = null
    ): NavDirections = DateActionDirection(key, title, selectedDate, minimumDate, maximumDate)

    fun messageActionDirection(
      key: String,
      image: Int = -1,
      title: String? = null,
      message: String? = null,
      buttonRightText: String? = null,
      buttonLeftText: String? = null,
      cancelable: Boolean = false
    ): NavDirections = MessageDirection(R.id.messageActionDirection, key, image, title, message,
        buttonRightText, buttonLeftText, cancelable)

    fun alertDialogActionDirection(
      image: Int = -1,
      title: String? = null,
      message: String? = null,
      buttonRightText: String? = null,
      buttonLeftText: String? = null,
      cancelable: Boolean = false
    ): NavDirections = MessageDirection(R.id.alertDialogActionDirection, null, image, title, message,
        buttonRightText, buttonLeftText, cancelable)
  }
}
