/*
 * Has no screen of its own: it sends the title as subject and the URL as text through the chooser,
 * then finishes.
 */
package com.dratelin.attachment.share

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dratelin.data.models.digitallibrary.Attachment

/** Offers the attachment's title and link through Android's share sheet. */
class PartnerLibraryShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attachment = intent.getSerializableExtra("attachment") as Attachment?
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, attachment?.title)
            .putExtra(Intent.EXTRA_TEXT, attachment?.attachmentUrl)
        startActivity(Intent.createChooser(share, attachment?.title))
        // The chooser runs on its own, so this activity leaves the back stack at once.
        finish()
    }
}
