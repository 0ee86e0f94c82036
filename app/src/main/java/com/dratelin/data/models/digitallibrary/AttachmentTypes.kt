/*
 * The kinds of content an attachment can have; only VIDEO offers offline saving.
 */
package com.dratelin.data.models.digitallibrary

enum class AttachmentTypes { VIDEO, FILE, WEBSITE }
