/*
 * Builds the NavDirections for the app's global actions. Each public factory pairs a fixed action
 * id with named arguments, and GlobalDirection turns those pairs into a Bundle when navigation
 * asks for one. The two list factories share list(), and the message and alert-dialog factories
 * share message(), so each family's argument names are written in one place. The private
 * constructor leaves the companion's factories as the only way to get a direction.
 */
package com.dratelin.navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.dratelin.data.models.selection.Selectable
import java.util.Date

/**
 * The global actions of the app's navigation graph: the pickers and dialogs that any screen opens.
 */
class NavigationActivityMainDirections private constructor() {
  /**
   * One global action with its arguments; as a data class, two with equal arguments compare equal.
   */
  private data class GlobalDirection(
    private val id: Int,
    private val arguments: List<Pair<String, Any?>>
  ) : NavDirections {
    /**
     * This is the action id the navigation controller resolves in its graph to find the
     * destination.
     */
    override fun getActionId(): Int = id

    /**
     * A new Bundle is built on each call from the stored pairs. A null value, such as an omitted
     * title, is still put under its key, so the destination sees the key with a null value rather
     * than no key.
     */
    override fun getArguments(): Bundle = bundleOf(*arguments.toTypedArray())
  }

  companion object {
    /**
     * This takes the same arguments as listFragmentDirection under the bottom-sheet action id; an
     * omitted selectedId is passed on as null under its key.
     */
    fun listBottomSheetFragmentDirection(
      key: String,
      title: String?,
      selectableList: Array<Selectable>,
      selectedId: String? = null
    ): NavDirections = list(R.id.listBottomSheetFragmentDirection, key, title, selectableList, selectedId)

    fun listFragmentDirection(
      key: String,
      title: String?,
      selectableList: Array<Selectable>,
      selectedId: String? = null
    ): NavDirections = list(R.id.listFragmentDirection, key, title, selectableList, selectedId)

    /**
     * bundleOf stores a Date as a Serializable, so selectedTime arrives as the same kind of value,
     * or as null when omitted.
     */
    fun timeHourMinuteAmPmActionDirection(
      key: String,
      title: String?,
      selectedTime: Date? = null
    ): NavDirections = GlobalDirection(R.id.timeHourMinuteAmPmActionDirection, listOf("key" to key,
        "title" to title, "selectedTime" to selectedTime))

    fun timeHourMinuteSecondActionDirection(
      key: String,
      title: String?,
      selectedTime: Date? = null,
      maxTime: Date? = null
    ): NavDirections = GlobalDirection(R.id.timeHourMinuteSecondActionDirection, listOf("key" to key,
        "title" to title, "selectedTime" to selectedTime, "maxTime" to maxTime))

    fun dateActionDirection(
      key: String,
      title: String?,
      selectedDate: Date? = null,
      minimumDate: Date? = null,
      maximumDate: Date? = null
    ): NavDirections = GlobalDirection(R.id.dateActionDirection, listOf("key" to key,
        "title" to title, "selectedDate" to selectedDate, "minimumDate" to minimumDate,
        "maximumDate" to maximumDate))

    /**
     * Unlike alertDialogActionDirection, this action puts key first and then the six shared
     * message arguments; image defaults to -1 and cancelable to false.
     */
    fun messageActionDirection(
      key: String,
      image: Int = -1,
      title: String? = null,
      message: String? = null,
      buttonRightText: String? = null,
      buttonLeftText: String? = null,
      cancelable: Boolean = false
    ): NavDirections = GlobalDirection(R.id.messageActionDirection, listOf("key" to key) +
        message(image, title, message, buttonRightText, buttonLeftText, cancelable))

    fun alertDialogActionDirection(
      image: Int = -1,
      title: String? = null,
      message: String? = null,
      buttonRightText: String? = null,
      buttonLeftText: String? = null,
      cancelable: Boolean = false
    ): NavDirections = GlobalDirection(R.id.alertDialogActionDirection,
        message(image, title, message, buttonRightText, buttonLeftText, cancelable))

    /**
     * Shared by both list actions, with the keys key, title, selectableList and selectedId.
     * bundleOf chooses how to store the Selectable array from its element type when getArguments
     * runs, and throws if that type is one it cannot store.
     */
    private fun list(id: Int, key: String, title: String?, selectableList: Array<Selectable>, selectedId: String?) =
        GlobalDirection(id, listOf("key" to key, "title" to title, "selectableList" to selectableList,
            "selectedId" to selectedId))

    /**
     * Returns the six pairs that both message-style actions carry, always under the same names and
     * in the same order.
     */
    private fun message(
      image: Int,
      title: String?,
      message: String?,
      buttonRightText: String?,
      buttonLeftText: String?,
      cancelable: Boolean
    ) = listOf("image" to image, "title" to title, "message" to message,
        "buttonRightText" to buttonRightText, "buttonLeftText" to buttonLeftText, "cancelable" to cancelable)
  }
}
