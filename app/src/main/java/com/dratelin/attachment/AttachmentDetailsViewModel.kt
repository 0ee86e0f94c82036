/*
 * Holds the state of one attachment's details screen and turns LMS calls into LiveData. The
 * attachment comes from the launching intent's "attachment" extra. Details, stream URL and like or
 * understand replies update that held object in place, and the adapters and action views read it
 * from there. Every access to a LiveData member builds a new LiveData, so each observation starts
 * its own request. Quiz state also lives here: the fetched questions, the answers keyed by
 * question id, and the current page.
 */
package com.dratelin.attachment

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratelin.data.models.BaseWrapper
import com.dratelin.data.models.attachment.VideoAssesmentQuestion
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.data.network.errorhandling.Resource
import com.dratelin.data.repositories.AttachmentRepository
import com.dratelin.data.repositories.OfflineVideosRepository
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The attachment details screen's state and its LMS calls. */
class AttachmentDetailsViewModel @Inject constructor(
    private val activity: AttachmentDetailsActivity,
    val attachmentRepository: AttachmentRepository,
    val offlineVideosRepository: OfflineVideosRepository
) {
    var attachment = activity.intent.getSerializableExtra("attachment") as Attachment?
    val attachmentId = attachment?.id
    val storage = File(activity.filesDir, "attachments")
    val offlineStorage = File(activity.filesDir, "offline")
    val notifyViewLiveData = MutableLiveData<Attachment?>()

    var questionList = listOf<VideoAssesmentQuestion>()
        private set
    val answers = mutableMapOf<String, Int>()
    private var currentQuestionPosition = 0
    val isFirstQuestionPosition get() = currentQuestionPosition == 0
    /**
     * With three questions lastIndex is 2, so position 2 is last; with none it is -1, so no
     * position counts as last while position 0 still counts as first.
     */
    val isLastQuestionPosition get() = currentQuestionPosition == questionList.lastIndex

    val details get() = call { attachmentRepository.details(attachmentId).also { it.data?.let { data -> attachment = data } } }

    val comments get() = call { attachmentRepository.comments(attachmentId) }

    /**
     * The list is replaced only when the call returns; if it throws, the also block never runs and
     * the earlier questions stay.
     */
    val questions get() = call { attachmentRepository.questions(attachmentId).also { questionList = it.data?.questions.orEmpty() } }

    fun getPartnerLibraryAttachmentStreamUrl() =
        call { attachmentRepository.streamUrl(attachmentId).also { attachment?.attachmentUrl = it.data?.url } }

    fun submit() = call { attachmentRepository.submitAnswers(attachmentId, answers) }

    fun getGrade() = call { attachmentRepository.grade(attachmentId) }

    fun clearAnswers() = answers.clear()

    fun setCurrentQuestionPosition(position: Int) {
        currentQuestionPosition = position
    }

    fun getCurrentQuestion() = questionList.getOrNull(currentQuestionPosition)

    fun getQuestionsCount() = questionList.size

    fun onLikeClicked() = updateActions { attachmentRepository.like(attachmentId) }

    fun onUnderstandClicked() = updateActions { attachmentRepository.understand(attachmentId) }

    /**
     * Failures are dropped; on success only liked and understood are copied onto the held
     * attachment, and notifyViewLiveData is set on the main thread that lifecycleScope runs on.
     */
    private fun updateActions(request: suspend () -> BaseWrapper<Attachment>) = activity.lifecycleScope.launch {
        runCatching { request() }.getOrNull()?.data?.let {
            attachment?.liked = it.liked
            attachment?.understood = it.understood
            notifyViewLiveData.value = attachment
        }
    }

    fun updateVideoAttachmentReadStatus(attachmentId: String?) = activity.lifecycleScope.launch {
        runCatching { attachmentRepository.read(attachmentId) }.onSuccess { attachment?.read = true }
    }

    fun updatePartnerLibraryVideoReadStatus(status: String) = activity.lifecycleScope.launch {
        runCatching { attachmentRepository.progress(attachmentId, status) }
    }

    /**
     * Named after the URL's last path segment, so a URL ending in /docs/notes.pdf maps to
     * notes.pdf in attachments under filesDir.
     */
    private val file get() = File(storage, attachment?.attachmentUrl?.substringAfterLast('/').orEmpty())

    suspend fun isFileDownloaded() = withContext(Dispatchers.IO) { file.isFile }

    /** Fetches the attachment's file into storage and tells the screen with "FINISH_DOWNLOAD". */
    fun downloadAttachment() = activity.lifecycleScope.launch {
        val url = attachment?.attachmentUrl ?: return@launch
        // The broadcast goes out only after the whole body is written; a failed download sends
        // nothing.
        if (runCatching { attachmentRepository.download(url, file) }.isSuccess) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("FINISH_DOWNLOAD"))
        }
    }

    /**
     * The authority must match a FileProvider declared for this package, or getUriForFile throws.
     */
    fun getFileUri(): Uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", file)

    /**
     * Emits Loading(true), then Success with the result or Error with the exception's message,
     * then Loading(false), so observers hide progress on either outcome.
     */
    private fun <T> call(request: suspend () -> T) = liveData<Resource<T>> {
        emit(Resource.Loading(true))
        emit(runCatching { Resource.Success(request()) }.getOrElse { Resource.Error(it.message) })
        emit(Resource.Loading(false))
    }
}
