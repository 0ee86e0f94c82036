/*
 * A vertical message-and-retry block that stays hidden until setError shows a failed call's
 * message.
 */
package com.dratelin.core.custom.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.dratelin.core.R
import com.dratelin.data.network.errorhandling.Resource

/** Shows a failed call's message with a retry button; hidden until there is an error. */
class ErrorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val message = TextView(context)
    private val retry = Button(context).apply { setText(R.string.retry) }

    init {
        orientation = VERTICAL
        addView(message)
        addView(retry)
        isVisible = false
    }

    /**
     * Hides itself before calling the listener, so a retry that fails again is shown by the next
     * setError.
     */
    fun setOnRetryClickListener(listener: () -> Unit) = retry.setOnClickListener {
        isVisible = false
        listener()
    }

    fun setError(resource: Resource.Error<*>) {
        // A null message leaves the text empty while the view is shown.
        message.text = resource.message
        isVisible = true
    }
}
