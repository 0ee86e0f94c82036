/*
 * The stream call's reply; its url replaces the attachment's attachmentUrl.
 */
package com.dratelin.data.models.parentlibrary

class GetPartnerLibraryVideoUrl(val url: String? = null)
