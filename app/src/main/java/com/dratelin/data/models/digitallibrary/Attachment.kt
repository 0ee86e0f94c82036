/*
 * The attachment as the LMS sends it and as screens pass it between them.
 */
package com.dratelin.data.models.digitallibrary

import com.dratelin.data.models.user.UserRole
import java.io.Serializable

/**
 * Serializable so it travels as the "attachment" intent extra; its fields are mutable because the
 * view model updates flags such as liked, understood and read in place.
 */
class Attachment(
    var id: String? = null,
    var title: String? = null,
    var description: String? = null,
    var type: String? = null,
    var contentType: AttachmentTypes? = null,
    var courseId: String? = null,
    var attachmentUrl: String? = null,
    var coverImgUrl: String? = null,
    var rate: String? = null,
    var allowDownload: String? = null,
    var isCacheFileNeeded: Boolean = false,
    var isDownloadable: Boolean = false,
    var isPartnersLibrariesContent: Boolean = false,
    var isTestEnabled: Boolean = false,
    var read: Boolean = false,
    var liked: Boolean = false,
    var understood: Boolean = false,
    var attachmentSetting: AttachmentSetting? = null,
    var subAttachment: List<SubAttachment>? = null,
    var selectedSubAttachmentPosition: Int? = null,
    var blockMessage: String? = null,
    var saved: Boolean = false,
    var roleId: UserRole? = null,
    var fullScreenProgress: Long = 0,
    var isTakeTest: Boolean = false,
    var isDetailsExpanded: Boolean = false
) : Serializable

/**
 * considerWatched arrives as text, not as a number.
 */
class AttachmentSetting(val considerWatched: String? = null) : Serializable

/**
 * run marks the sub-attachment that the adapter draws in bold.
 */
class SubAttachment(
    val title: String? = null,
    val url: String? = null,
    val coverImgUrl: String? = null,
    var run: Boolean = false
) : Serializable
