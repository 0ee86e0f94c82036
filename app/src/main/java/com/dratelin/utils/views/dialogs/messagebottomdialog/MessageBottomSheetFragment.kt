/*
 * Shows a bottom sheet whose views are built in code from its arguments bundle. show() creates the
 * fragment, puts the icon, title, message and button text into its arguments, keeps the click
 * callback in a field, and hands the fragment to the activity's support fragment manager.
 * onCreateView reads those arguments back through requireArguments, which throws if none were set,
 * so show() is the path that supplies them.
 */
package com.dratelin.utils.views.dialogs.messagebottomdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet with an icon, a title, a message and one button; a tap hands the button's text on and closes it. */
class MessageBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * The callback is not part of the arguments. A sheet the system recreates therefore gets this
     * empty default, and a tap on it only closes it.
     */
    private var onButtonClickListener: (String) -> Unit = {}

    /**
     * Children are added top to bottom: the icon, then the title if there is one, then the
     * message, then the button. The button is always the last child, which is how tests reach it
     * with getChildAt(childCount - 1).
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(inflater.context).apply {
            val arguments = requireArguments()
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageResource(arguments.getInt("icon")) })
            // A null title adds no view, so the message and button move up one index.
            arguments.getString("title")?.let { title -> addView(TextView(context).apply { text = title }) }
            addView(TextView(context).apply { text = arguments.getString("message") })
            addView(Button(context).apply {
                text = arguments.getString("positiveButton")
                setOnClickListener {
                    // The listener gets the button's label as shown, and it runs before dismiss.
                    onButtonClickListener(text.toString())
                    dismiss()
                }
            })
        }

    companion object {
        /**
         * The sheet is shown with no tag. The transaction commits asynchronously, so its view
         * exists only after the main looper has run.
         */
        fun show(
            activity: FragmentActivity,
            icon: Int,
            title: String? = null,
            message: String?,
            positiveButton: String?,
            onButtonClickListener: (String) -> Unit = {}
        ) = MessageBottomSheetFragment().apply {
            // A null title or message is still stored under its key; getString then returns null
            // for it.
            arguments = bundleOf("icon" to icon, "title" to title, "message" to message, "positiveButton" to positiveButton)
            this.onButtonClickListener = onButtonClickListener
        }.show(activity.supportFragmentManager, null)
    }
}
