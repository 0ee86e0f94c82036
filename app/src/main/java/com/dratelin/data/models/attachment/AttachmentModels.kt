/*
 * Shapes of LMS replies for comments, quiz questions and grades; every field is nullable and
 * defaults to null.
 */
package com.dratelin.data.models.attachment

class AttachmentCommentsWrapper(val count: Int? = null, val comments: List<AttachmentComment>? = null)

class AttachmentComment(val userName: String? = null, val text: String? = null)

class VideoAssesmentQuestionResponseModel(val questions: List<VideoAssesmentQuestion>? = null)

/**
 * An answer to this question is the index of one entry in choices.
 */
class VideoAssesmentQuestion(val id: String? = null, val question: String? = null, val choices: List<String>? = null)

class SubmitAssesmentResponceApi(val displayMark: String? = null)
