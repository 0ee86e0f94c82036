package com.dratelin.attachment

import android.view.View

/** What the details layout's comment count and share button call. */
interface AttachmentDetailsHandler {
    /**
     * Called with the tapped comment count view.
     */
    fun onCommentsClicked(view: View)

    /**
     * Called with the tapped share button.
     */
    fun onShareClicked(view: View)
}
