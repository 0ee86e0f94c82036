/*
 * Shows one attachment's details screen. It loads either the attachment details or, for
 * partner-library content, a stream URL, then renders the attachment with a Litho component inside
 * a frame and wires the like, understand, comment, share and download actions. Video progress
 * arrives by local broadcast. For student libraries it drives read-status reporting; for partner
 * content it also drives a video assessment, whose questions page through a ViewPager2 using Next
 * and Previous buttons and are then submitted and graded. Most shared state lives on the view
 * model's attachment object, which the handlers change and then rebind.
 */
package com.dratelin.attachment

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.dratelin.attachment.actions.AttachmentActionsView
import com.dratelin.attachment.actions.DownloadActionViewStudentGuardian
import com.dratelin.attachment.comments.AttachmentCommentsBottomSheetFragment
import com.dratelin.attachment.databinding.ActivityAttachmentDetailsBinding
import com.dratelin.attachment.share.PartnerLibraryShareActivity
import com.dratelin.attachment.video_assesment.VideoAssessmentQuestionsViewPagerAdapter
import com.dratelin.attachmentcomponents.AttachmentLayout
import com.dratelin.core.Screen
import com.dratelin.core.activities.BaseBindingActivity
import com.dratelin.core.custom.views.ErrorView
import com.dratelin.core.utils.android.openWebView
import com.dratelin.data.models.BaseWrapper
import com.dratelin.data.models.attachment.AttachmentCommentsWrapper
import com.dratelin.data.models.attachment.SubmitAssesmentResponceApi
import com.dratelin.data.models.attachment.VideoAssesmentQuestionResponseModel
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.data.models.digitallibrary.AttachmentTypes
import com.dratelin.data.models.parentlibrary.GetPartnerLibraryVideoUrl
import com.dratelin.data.models.user.UserRole
import com.dratelin.data.network.errorhandling.Resource
import com.dratelin.utils.views.dialogs.messagebottomdialog.MessageBottomSheetFragment
import com.facebook.litho.ComponentContext
import com.facebook.litho.LithoView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * Implements AttachmentDetailsHandler so the data-binding layout can route comment and share
 * clicks back here through onCommentsClicked and onShareClicked.
 */
@Screen("Attachment Details")
class AttachmentDetailsActivity : BaseBindingActivity(), AttachmentDetailsHandler {

    @Inject
    lateinit var customTabsIntent: CustomTabsIntent

    @Inject
    lateinit var viewModel: AttachmentDetailsViewModel

    /**
     * View references are filled by findViews in onCreate; every later use goes through a safe
     * call, except onCommentsClicked, which requires frameLayoutAttachment to be set.
     */
    private var cardViewRoot: CardView? = null
    private var progressBar: ProgressBar? = null
    private var errorView: ErrorView? = null
    private var frameLayoutAttachment: FrameLayout? = null
    private var lithoView: LithoView? = null
    private var subAttachmentRecyclerView: RecyclerView? = null
    private var subAttachmentAdapter: SubAttachmentAdapter? = null

    private var scrollView: NestedScrollView? = null
    private var viewActionsLine: View? = null
    private var attachmentActionsView: AttachmentActionsView? = null
    private var downloadActionViewStudentGuardian: DownloadActionViewStudentGuardian? = null
    private var textViewAttachmentDetails: MaterialTextView? = null
    private var commentCountTextView: MaterialTextView? = null
    private var btnPrevious: MaterialButton? = null
    private var viewPager: ViewPager2? = null
    /**
     * Kept so a later setupQuestionViewPager can unregister the earlier callback before
     * registering a new one.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    private var btnNext: MaterialButton? = null
    private var btnStartTest: MaterialButton? = null
    private var clQuestions: MaterialCardView? = null
    private var questionCounterTextView: TextView? = null
    private var tvGrade: TextView? = null


    /**
     * True whenever the comments request is not showing its loading state; it is set only in
     * handleCommentsLoadingResource.
     */
    private var canLoadMoreComments = false

    companion object {
        private const val REQUEST_CODE_PERMISSION = 10
        private const val SCORM = "Scorm"
        /**
         * Milliseconds before the "please wait" download toast is cancelled, which is 30 seconds.
         */
        private const val DELAY: Long = 30000
        /**
         * Line count the details label collapses to when it is not expanded.
         */
        private const val DETAILS_LABEL_MAX_TEXT_LINES = 3
        /**
         * Percentage of the video that must be watched, strictly exceeded, before the assessment
         * prompt in handleVideoAssesment.
         */
        private const val TEST_WATCHED_PERSENTAGE = 80
    }

    /**
     * Copies the "new_rating" extra onto the attachment and rebinds the layout so the shown rating
     * follows a RATING_CHANGED broadcast; a missing extra sets the rate to null.
     */
    private val ratingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            viewModel.attachment?.rate = intent?.getStringExtra("new_rating")
            bind<ActivityAttachmentDetailsBinding> {
                this?.setLibrary(viewModel.attachment)
            }
        }
    }

    /**
     * On FINISH_DOWNLOAD the downloaded file is opened right away through the same path a click on
     * an already-downloaded attachment uses.
     */
    private val finishDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            handleDownloadedFiles(context)
        }
    }

    private val exoPlayerProgressReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            handleExoPlayerProgress(context, intent)
        }
    }

    /**
     * Last playback position, in whole seconds, for which partner-library progress was reported;
     * it starts at 0, so the first report comes once playback reaches 20 seconds.
     */
    var previousProgress = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order matters: views must be found before listeners are attached, and both must
        // exist before getDetails starts observing results that touch them.
        setContentView(R.layout.activity_attachment_details)
        findViews()
        initViewsListeners()
        initViewModelListeners()
        getDetails()

        // All three receivers are registered on the local broadcast manager and are unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(ratingReceiver, IntentFilter("RATING_CHANGED"))

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishDownloadReceiver, IntentFilter("FINISH_DOWNLOAD"))

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(exoPlayerProgressReceiver, IntentFilter("progress_exo_player_broadcast"))
    }


    private fun findViews() {
        cardViewRoot = findViewById(R.id.card_view_activity_attachment_details_root)
        progressBar = findViewById(R.id.progress_bar_activity_attachment_details)
        errorView = findViewById(R.id.error_view_activity_attachment_details)
        frameLayoutAttachment = findViewById(R.id.frame_layout_activity_attachment_details_attachment)
        subAttachmentRecyclerView = findViewById(R.id.recycler_view_activity_attachment_details_sub_videos)
        scrollView = findViewById(R.id.scroll_view_activity_attachment_details)
        viewActionsLine = findViewById(R.id.view_activity_attachment_details_actions_line)
        attachmentActionsView = findViewById(R.id.attachment_actions_view_activity_attachment_details)
        downloadActionViewStudentGuardian =
            findViewById(R.id.attachment_download_action_view_student_guardian_attachment_details)
        textViewAttachmentDetails = findViewById(R.id.text_view_fragment_attachment_details)
        commentCountTextView = findViewById(R.id.activity_attachment_details_tv_comment_count)
        viewPager = findViewById(R.id.recycler_view_fragment_question_details_pakistan_viewpager2)
        btnNext = findViewById(R.id.recycler_view_fragment_question_next)
        btnStartTest = findViewById(R.id.btn_start_test)
        clQuestions = findViewById(R.id.cl_questions)
        btnPrevious = findViewById(R.id.recycler_view_fragment_question_previous)
        questionCounterTextView = findViewById(R.id.questions_counter_text_view)
        tvGrade = findViewById(R.id.tv_grade)
    }

    /**
     * Toggles the details label between full height and DETAILS_LABEL_MAX_TEXT_LINES, swapping the
     * "see less" and "see more" labels inside the current text so the visible hint matches the
     * state.
     */
    private fun handleAttachmentDetailsLabel(attachmentDetails: Attachment?) {
        if (attachmentDetails?.isDetailsExpanded == true) {
            textViewAttachmentDetails?.maxLines = Int.MAX_VALUE
            textViewAttachmentDetails?.also {
                it.text = it.text.toString().replace(getString(R.string.label_see_more), getString(R.string.label_see_less))
            }
        } else {
            textViewAttachmentDetails?.apply {
                text = text.toString().replace(getString(R.string.label_see_less), getString(R.string.label_see_more))
            }
            textViewAttachmentDetails?.maxLines = DETAILS_LABEL_MAX_TEXT_LINES
        }
    }

    private fun initViewsListeners() {
        // Retry reruns the whole details request, including the partner-library branch.
        errorView?.setOnRetryClickListener { getDetails() }

        btnStartTest?.setOnClickListener {
            getQuestions()

        }

        // The pager has user swiping disabled, so these two buttons are the only way to move
        // between questions; on the last question, Next submits instead of advancing.
        btnNext?.setOnClickListener {
            if (viewModel.isLastQuestionPosition) {
                submitAnswers()
            } else {
                goToNextQuestion()
            }
        }

        btnPrevious?.setOnClickListener {
            goToPreviousQuestion()
        }

        attachmentActionsView?.apply {
            setOnLikeClickListener { viewModel.onLikeClicked() }
        }

        attachmentActionsView?.apply {
            setOnUnderstandClickListener { viewModel.onUnderstandClicked() }
        }

        // Replaces a literal "..." in whatever text the label holds at this point with the "see
        // more" label, then parses the result as HTML.
        textViewAttachmentDetails?.text?.toString()
            ?.replace("...", getString(R.string.label_see_more))?.apply {
                textViewAttachmentDetails?.text = Html.fromHtml(this)
            }

        // Flips isDetailsExpanded on the view model's attachment, treating null as collapsed, then
        // reapplies the label state from it.
        textViewAttachmentDetails?.setOnClickListener {
            viewModel.attachment?.isDetailsExpanded =
                !(viewModel.attachment?.isDetailsExpanded ?: false)
            handleAttachmentDetailsLabel(viewModel.attachment)
        }
    }

    /**
     * Moves one page forward; the registered page callback then updates the counter and the button
     * states.
     */
    private fun goToNextQuestion() {
        viewPager?.apply {
            setCurrentItem(currentItem + 1)
        }
    }


    private fun setupQuestionViewPager() {
        // A fresh adapter is built from the view model on every call, so a retake starts from the
        // first page with the view model's current questions.
        viewPager?.adapter = VideoAssessmentQuestionsViewPagerAdapter(viewModel)
        viewPager?.isUserInputEnabled = false


        // A retake sets the pager up again, so the callback of the earlier take is removed first.
        pageChangeCallback?.let { viewPager?.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            // Each page change stores the position in the view model before the counter and
            // buttons read the first and last question flags from it.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewModel.setCurrentQuestionPosition(position)
                updateQuestionCounter(position)
                updateNextButtonLabel()
                updatePreviousButtonVisibility()
            }
        }.also { viewPager?.registerOnPageChangeCallback(it) }
    }


    /**
     * The position is zero-based but shown one-based: position 0 with 5 questions shows the
     * questions label followed by "1/5".
     */
    private fun updateQuestionCounter(position: Int) {
        viewModel.getCurrentQuestion()
        val totalQuestions = viewModel.getQuestionsCount()
        val text = "${getString(R.string.label_fragment_solve_assignment_questions)} ${(position + 1)}/$totalQuestions"

        questionCounterTextView?.text = text
    }


    /**
     * The label reads "submit" on the last question, matching the Next click handler, which
     * submits there.
     */
    private fun updateNextButtonLabel() {
        btnNext?.text = getString(
            if (viewModel.isLastQuestionPosition) R.string.btn_submit_test
            else R.string.next_question
        )
    }

    /**
     * Hidden rather than disabled on the first question, so going backwards can never go below
     * page 0.
     */
    private fun updatePreviousButtonVisibility() {
        btnPrevious?.isGone = viewModel.isFirstQuestionPosition
    }


    private fun goToPreviousQuestion() {
        viewPager?.apply {
            setCurrentItem(currentItem - 1)
        }
    }


    /**
     * Grading is requested only after the submit result is a success; any other submit state
     * leaves the question card as it is.
     */
    private fun submitAnswers() {
        viewModel.submit().observe(this, Observer { resource ->
            if (resource is Resource.Success<*>) {
                viewModel.getGrade().observe(this, Observer { gradeResource ->
                    handleGetGradeResource(gradeResource)
                })

            }

        })
    }

    /**
     * Only success is handled; loading and error states of the grade request leave the screen
     * unchanged.
     */
    private fun handleGetGradeResource(resource: Resource<*>?) {
        if (resource is Resource.Success<*>) {
            handleGetGradeSuccessResource(resource as Resource.Success<BaseWrapper<SubmitAssesmentResponceApi>>)
        }
    }


    /**
     * Shows the display mark, relabels the start button as a retake, clears the stored answers so
     * a retake starts empty, and hides the question card.
     */
    private fun handleGetGradeSuccessResource(resource: Resource.Success<BaseWrapper<SubmitAssesmentResponceApi>>) {
        val response = resource.data?.data
        val marks = response?.displayMark

        tvGrade?.text = getString(R.string.your_grade_is) + " " + marks
        btnStartTest?.setText(R.string.re_take_test)
        viewModel.clearAnswers()
        btnStartTest?.isVisible = true
        tvGrade?.isVisible = true

        clQuestions?.isVisible = false
    }

    /**
     * Loading and error states of the questions request reuse the screen-wide progress bar and
     * error view.
     */
    private fun getQuestions() {
        viewModel.questions.observe(this, Observer { resource ->
            handleGetQuestionsResource(resource)
        })
    }

    /**
     * Rebinds the layout whenever the view model publishes an attachment, so any change posted
     * there reaches the bound views.
     */
    private fun initViewModelListeners() {
        viewModel.notifyViewLiveData.observe(this, Observer { attachment ->
            bind<ActivityAttachmentDetailsBinding> {
                this?.setLibrary(attachment)
                this?.setAttachmentDetailsHandler(this@AttachmentDetailsActivity)
            }
        })
    }

    /**
     * Partner-library content takes the stream URL path and never requests comments; all other
     * content loads the details and then the comments.
     */
    internal fun getDetails() {

        if (viewModel.attachment?.isPartnersLibrariesContent == true) {
            viewModel.getPartnerLibraryAttachmentStreamUrl().observe(this, Observer { resource ->
                handleGetPartnerLibraryStreamUrlResource(resource)
            })
        } else {
            viewModel.details.observe(this, Observer { resource ->
                handleDetailsResource(resource)
            })
            getComments()
        }
    }

    private fun getComments() {
        viewModel.comments.observe(this) { resource ->
            handleCommentsResource(resource)
        }
    }

    /**
     * The success branch casts to the stream-URL payload type; the same loading and error handlers
     * as the details request are used.
     */
    private fun handleGetPartnerLibraryStreamUrlResource(resource: Resource<*>) {
        when (resource) {
            is Resource.Loading -> handleDetailsLoadingResource(resource)
            is Resource.Success<*> -> {
                handleGetPartnerLibraryStreamUrlSuccessResource(resource as Resource.Success<BaseWrapper<GetPartnerLibraryVideoUrl>>)
            }
            is Resource.Error<*> -> handleDetailsErrorResource(resource)
        }
    }

    private fun handleGetQuestionsResource(resource: Resource<*>) {
        when (resource) {
            is Resource.Loading -> handleDetailsLoadingResource(resource)
            is Resource.Success<*> -> {
                handleGetQuestionsSuccessResource(resource as Resource.Success<BaseWrapper<VideoAssesmentQuestionResponseModel>>)
            }
            is Resource.Error<*> -> handleDetailsErrorResource(resource)
        }
    }

    /**
     * Each handle*Resource method follows the same pattern: loading toggles the progress bar,
     * success is cast to its payload type, and error goes to the error view.
     */
    private fun handleDetailsResource(resource: Resource<*>) {
        when (resource) {
            is Resource.Loading -> handleDetailsLoadingResource(resource)
            is Resource.Success<*> -> {
                handleDetailsSuccessResource(resource as Resource.Success<BaseWrapper<Attachment>>)
            }
            is Resource.Error<*> -> handleDetailsErrorResource(resource)
        }
    }

    /**
     * While loading, the progress bar is shown and the content card hidden, and the reverse
     * afterwards; posting to the bar's queue applies the change on the UI thread after pending
     * layout work.
     */
    private fun handleDetailsLoadingResource(resource: Resource.Loading) {
        progressBar?.post {
            progressBar?.isVisible = resource.show
            cardViewRoot?.isGone = resource.show
        }
    }

    /**
     * Prepares the attachment already held by the view model rather than a payload attachment: the
     * response message becomes its block message, its id and role are set, and both action views
     * get the same repositories, storages, attachment and activity context before binding.
     */
    private fun handleGetPartnerLibraryStreamUrlSuccessResource(
        resource: Resource.Success<BaseWrapper<GetPartnerLibraryVideoUrl>>
    ) {
        val attachment = viewModel.attachment
        attachment?.blockMessage = resource.data?.message

        supportActionBar?.title = attachment?.title
        // The downloaded flag is filled in a coroutine; the rest of this method does not wait for
        // it.
        lifecycleScope.launch {
            attachment?.saved = viewModel.isFileDownloaded()
        }

        initAttachmentFrameLayout(attachment)

        attachment?.id = viewModel.attachmentId
        attachmentActionsView?.setAttachmentRepository(
            viewModel.attachmentRepository,
            viewModel.offlineVideosRepository
        )
        attachment?.roleId = prefs.userRole

        attachmentActionsView?.setStorage(viewModel.storage, viewModel.offlineStorage)
        downloadActionViewStudentGuardian?.setStorage(viewModel.storage, viewModel.offlineStorage)

        attachmentActionsView?.setAttachment(attachment)
        downloadActionViewStudentGuardian?.setAttachment(attachment)

        attachmentActionsView?.activityContext = this
        downloadActionViewStudentGuardian?.activityContext = this

        bind<ActivityAttachmentDetailsBinding> {
            this?.setLibrary(attachment)
            this?.setAttachmentDetailsHandler(this@AttachmentDetailsActivity)
        }
    }

    /**
     * A non-empty message is toasted only when the response is not marked successful; the question
     * card is then shown and the start button and grade hidden.
     */
    private fun handleGetQuestionsSuccessResource(
        resource: Resource.Success<BaseWrapper<VideoAssesmentQuestionResponseModel>>
    ) {
        if ((resource.data?.message?.isNotEmpty() == true || resource.data?.message?.isNotBlank() == true)
            && resource.isSuccess() != true
        ) {
            Toast.makeText(this, resource.data?.message, Toast.LENGTH_SHORT).show()
        }



            setupQuestionViewPager()
            clQuestions?.isVisible = true
            btnStartTest?.isVisible = false
            tvGrade?.isVisible = false



    }

    /**
     * Any non-blank response message is toasted before the attachment is prepared; the steps after
     * it match the partner-library success handler.
     */
    private fun handleDetailsSuccessResource(resource: Resource.Success<BaseWrapper<Attachment>>) {

        if(resource.data?.message?.isNotEmpty() == true || resource.data?.message?.isNotBlank() == true)
        Toast.makeText(this, resource.data?.message, Toast.LENGTH_SHORT).show()


        val attachment = viewModel.attachment
        attachment?.blockMessage = resource.data?.message

        supportActionBar?.title = attachment?.title
        lifecycleScope.launch {
            attachment?.saved = viewModel.isFileDownloaded()
        }

        initAttachmentFrameLayout(attachment)
        attachment?.id = viewModel.attachmentId

        attachmentActionsView?.setAttachmentRepository(
            viewModel.attachmentRepository,
            viewModel.offlineVideosRepository
        )
        attachment?.roleId = prefs.userRole

        attachmentActionsView?.setStorage(viewModel.storage, viewModel.offlineStorage)

        attachmentActionsView?.setAttachment(attachment)

        attachmentActionsView?.activityContext = this

        downloadActionViewStudentGuardian?.setStorage(viewModel.storage, viewModel.offlineStorage)

        downloadActionViewStudentGuardian?.setAttachment(attachment)

        downloadActionViewStudentGuardian?.activityContext = this

        bind<ActivityAttachmentDetailsBinding> {
            this?.setLibrary(attachment)
            this?.setAttachmentDetailsHandler(this@AttachmentDetailsActivity)
        }
    }

    /**
     * Builds a new Litho view for the attachment, copying the stored full-screen progress onto it
     * first, and chooses a click behaviour for the frame. Cached files open, download or launch
     * SCORM; websites open a web view; anything else gets no click listener and no background. The
     * frame's previous children are then replaced.
     */
    private fun initAttachmentFrameLayout(attachment: Attachment?) {
        // Download is allowed only when allowDownload is exactly "1".
        val isAllowToDownload = viewModel.attachment?.allowDownload == "1"
        val context = ComponentContext(this)
        attachment?.fullScreenProgress = prefs.fullScreenProgress
        val attachmentComponent = AttachmentLayout.create(context)
            .attachment(attachment)
            .isAllowToDownload(isAllowToDownload)
            .build()
        lithoView = LithoView.create(context, attachmentComponent)

        if (attachment?.isCacheFileNeeded == true) {
            frameLayoutAttachment?.setOnClickListener {

                // SCORM content is launched in a custom tab.
                if (attachment.type == SCORM) {
                    handleScormType(attachment)
                }

                // The flag is read again at click time; when it is now false, the description is
                // opened as a URI by any app that handles it, with no history entry kept.
                if (!attachment.isCacheFileNeeded) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = attachment.description?.toUri()
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            this,
                            context.getString(R.string.there_is_no_application),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@setOnClickListener
                }

                lifecycleScope.launch {

                    // An already-downloaded file is opened; otherwise a downloadable one is
                    // downloaded. Either step needs the storage permission; when the permission is
                    // missing, the click only requests it, and a later click repeats the check.
                    if (viewModel.isFileDownloaded()) {
                        if (checkExternalStoragePermission()) {
                            handleDownloadedFiles(this@AttachmentDetailsActivity)
                        }
                    } else {
                        if (attachment.isDownloadable) {
                            if (checkExternalStoragePermission()) {
                                viewModel.downloadAttachment()
                                val toast = Toast.makeText(
                                    this@AttachmentDetailsActivity,
                                    resources.getString(R.string.toast_fragment_attachment_details_please_wait),
                                    Toast.LENGTH_LONG
                                )
                                toast.show()
                                // The long toast is cancelled after DELAY through a Handler on
                                // this thread.
                                Handler().postDelayed({ toast.cancel() }, DELAY)
                            } // check external storage permission
                        } // attachment downloadable
                    } // is file downloaded

                } // coroutine
            } // set on click listener
        } else if (attachment?.contentType == AttachmentTypes.WEBSITE) {
            // A website attachment with a null description does nothing on click.
            frameLayoutAttachment?.setOnClickListener {
                attachment.description?.also { url ->
                    openWebView(
                        url, this, attachment.title
                    )
                }
            }
        } else {
            frameLayoutAttachment?.background = null
        }

        frameLayoutAttachment?.removeAllViews()
        frameLayoutAttachment?.addView(lithoView)
    }

    /**
     * Opens the file URI from the view model with an external viewer, granting it read access; a
     * toast reports when no app can open it.
     */
    internal fun handleDownloadedFiles(context: Context?) {
        // show downloaded file
        val fileUri = viewModel.getFileUri()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(fileUri, getMimeType(fileUri))
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(
                this,
                context?.getString(R.string.there_is_no_application),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Content URIs ask the content resolver for the type; any other URI is matched by its
     * lowercased file extension, so "PDF" is looked up as "pdf". Null is returned when no type is
     * known.
     */
    private fun getMimeType(uri: Uri): String? {
        return if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            contentResolver.getType(uri)
        } else {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))
        }
    }

    /**
     * Format string with four %s slots, filled in handleScormType in this order: attachment id,
     * authentication token, course id and user id.
     */
    private val attachmentLink: String
        get() = "https://lms.example//WebViews/webview_scorm?aidh=%s&Authtoken=%s&cid=%s&user_id=%s"

    /**
     * The auth token and user id come from prefs at click time and go into the launched URL's
     * query.
     */
    private fun handleScormType(attachment: Attachment) {

        customTabsIntent.launchUrl(
            this,
            String.format(
                attachmentLink,
                attachment.id,
                prefs.authenticationToken,
                attachment.courseId,
                prefs.userId
            ).toUri()
        )
    }

    /**
     * Details, questions, stream URL and comments errors all share this one error view.
     */
    private fun handleDetailsErrorResource(resource: Resource.Error<*>) {
        errorView?.setError(resource)
    }

    private fun handleCommentsResource(resource: Resource<*>) {
        when (resource) {
            is Resource.Loading -> handleCommentsLoadingResource(resource)
            is Resource.Success<*> -> handleCommentsSuccessResource(resource)
            is Resource.Error<*> -> handleDetailsErrorResource(resource)
        }
    }

    private fun handleCommentsLoadingResource(resource: Resource.Loading) {
        canLoadMoreComments = !resource.show
    }

    /**
     * The comment count falls back to 0 when missing; the adapter is created on the first success
     * and only refreshed afterwards.
     */
    private fun handleCommentsSuccessResource(resource: Resource<*>) {
        val wrapper = resource.element<BaseWrapper<AttachmentCommentsWrapper>>()
        setCommentCountText(wrapper?.data?.count)

        if (subAttachmentAdapter == null) initAdapter()
        else subAttachmentAdapter?.notifyDataSetChanged()
    }

    /**
     * A click on a different sub-attachment clears the run flag of the one selected before and
     * sets it on the new one, then points the attachment's URL and cover at it and rebuilds the
     * player and action views. For example, with 1 selected and 3 clicked, index 1 gets run false
     * and index 3 gets run true. A click on the selected item does nothing.
     */
    private fun initAdapter() {
        subAttachmentAdapter = SubAttachmentAdapter(viewModel)
        subAttachmentAdapter?.setOnItemClickListener { _, position ->
            viewModel.attachment?.apply {
                if (position != selectedSubAttachmentPosition) {
                    if (selectedSubAttachmentPosition != null)
                        viewModel.attachment?.subAttachment?.get(selectedSubAttachmentPosition!!)?.run =
                            false
                    val selectedAttachment = viewModel.attachment?.subAttachment?.get(position)
                    selectedAttachment?.run = true
                    selectedSubAttachmentPosition = position
                    attachmentUrl = selectedAttachment?.url
                    coverImgUrl = selectedAttachment?.coverImgUrl

                    subAttachmentAdapter?.notifyDataSetChanged()
                    frameLayoutAttachment?.removeAllViews()
                    initAttachmentFrameLayout(this)
                    attachmentActionsView?.reInitializeView()
                    downloadActionViewStudentGuardian?.reInitializeView()
                }
            }
        }
        subAttachmentRecyclerView?.adapter = subAttachmentAdapter
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts a request and
     * returns false straight away, without waiting for the user's answer.
     */
    internal fun checkExternalStoragePermission(): Boolean {
        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Check permission
        return if (ContextCompat.checkSelfPermission(this, permission)
            == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            // Request permission
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_CODE_PERMISSION)
            false
        }
    }

    /**
     * Removes the attachment view and resets the stored full-screen progress to 0 before pausing.
     */
    override fun onPause() {
        frameLayoutAttachment?.removeAllViews()
        prefs.fullScreenProgress = 0
        super.onPause()
    }

    /**
     * Rebuilds the attachment view torn down in onPause, copying whatever prefs.fullScreenProgress
     * holds at that moment.
     */
    override fun onResume() {
        viewModel.attachment?.also { initAttachmentFrameLayout(it) }
        super.onResume()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ratingReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishDownloadReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exoPlayerProgressReceiver)
        super.onDestroy()
    }

    /**
     * Partner-library videos report progress every 20 seconds and may trigger the assessment.
     * Student-library videos mark the attachment read once playback reaches the considerWatched
     * threshold, and only for an unread attachment viewed by a student.
     */
    private fun handleExoPlayerProgress(context: Context?, intent: Intent?) {
        val attachment = viewModel.attachment

        if (attachment?.isPartnersLibrariesContent == true) {

            // Partner Libraries
            val currentPositionLong = intent?.getLongExtra("progress_value", 0) ?: 0
            val shouldStartTest = intent?.getBooleanExtra("has_taken_test", false)
            val duration = intent?.getLongExtra("duration_value", 0) ?: 0

            // Report progress every 20 seconds of playback
            val currentTime = TimeUnit.MILLISECONDS.toSeconds(currentPositionLong)
            // Example: with previousProgress 20 and a position of 41000 ms, currentTime is 41 and
            // 41 - 20 >= 20, so "41" is sent and stored. After a seek backwards the difference is
            // negative, so nothing is sent until playback passes the stored value by 20 seconds.
            if (currentTime - previousProgress >= 20) {
                // Save current time for progress
                val status = currentTime.toString()
                viewModel.updatePartnerLibraryVideoReadStatus(status)
                previousProgress = currentTime
            }

            handleVideoAssesment(
                shouldStartTest,
                attachment,
                duration,
                currentPositionLong
            )

        } else {
            // Student Libraries
            // Update read status when the student
            // reaches the required progress
            var progress =
                attachment?.attachmentSetting?.considerWatched ?: "0"
            // Another case: "2.5" gives split ["2", "5"], and 0.5 * 60 = 30 makes "2.30". A value
            // without a dot, such as "3", is compared as 3.0.
            if (progress.contains(".")) {
                val split = progress.split(".")
                // A fractional "considerWatched" value is in minutes; its fraction becomes seconds,
                // e.g. "2.1" becomes "2.06", to compare against a "minutes.seconds" value.
                progress = split[0] + "." + "%02d".format(Locale.US, (("0." + split[1]).toDouble() * 60).toInt())
            }

            if (attachment?.read == false && prefs.userRole == UserRole.STUDENT) {
                val attachmentId = intent?.getStringExtra("attachment_id")
                val currentPosition = intent?.getLongExtra("progress_value", 0) ?: 0

                // Minutes past the hour and seconds past the minute of the position; for 150000 ms
                // they are 2 and 30.
                val minutes =
                    TimeUnit.MILLISECONDS.toMinutes(currentPosition) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(
                            currentPosition
                        )
                    )
                val seconds = TimeUnit.MILLISECONDS.toSeconds(
                    currentPosition
                ) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))

                // Packs minutes and seconds into a "mm.ss" decimal: 2 minutes 5 seconds becomes
                // 2.05, so it compares directly with the converted considerWatched value.
                val formattedMinutesDifference = String.format(
                    Locale.US, "%02d.%02d", minutes,
                    seconds
                ).toDouble()
                val progressDouble = progress.toDouble()
                if (formattedMinutesDifference >= progressDouble) {

                    // The progress receiver is unregistered before the read status is sent, so
                    // later broadcasts stop reaching this handler.
                    context?.let {
                        LocalBroadcastManager.getInstance(it)
                            .unregisterReceiver(exoPlayerProgressReceiver)
                    }

                    viewModel.updateVideoAttachmentReadStatus(attachmentId)
                }
            }
        }
    }

    /**
     * Shows the test button once the player reports has_taken_test, and offers the test once more
     * than 80 percent has been watched. isTakeTest makes each trigger fire at most once per
     * attachment.
     */
    private fun handleVideoAssesment(
        shouldStartTest: Boolean?,
        attachment: Attachment,
        duration: Long,
        currentPositionLong: Long
    ) {
        if (shouldStartTest == true && !attachment.isTakeTest) {
            attachment.isTakeTest = true
            btnStartTest?.isVisible = true
        }

        // A zero duration is skipped so the percentage never divides by zero.
        if (duration != 0L) {
            // Integer math truncates: 85000 of 100000 ms gives 85, which passes; 80500 gives 80,
            // which does not exceed TEST_WATCHED_PERSENTAGE.
            val progressPercentage = (currentPositionLong * 100) / duration
            val hasAssessment = attachment.isTestEnabled

            if (progressPercentage > TEST_WATCHED_PERSENTAGE && !attachment.isTakeTest) {
                attachment.isTakeTest = true
                if (hasAssessment) {
                    startTestDialog()
                } else {
                    // Without an assessment, only students are told that there is none.
                    if (prefs.userRole == UserRole.STUDENT) {
                        showNoAssessmentDialog()
                    }
                }
            }
        }
    }

    /**
     * The start button is revealed only when the clicked button's label equals the "go" label.
     */
    private fun startTestDialog() {
        MessageBottomSheetFragment.show(
            this,
            icon = R.drawable.ic_info,
            title = getString(R.string.title_video_assesment),
            message = getString(R.string.msg_video_assesment),
            positiveButton = getString(R.string.btn_go),
            onButtonClickListener = {
                if (it == getString(R.string.btn_go)) {
                    btnStartTest?.isVisible = true
                }
            }
        )
    }

    private fun showNoAssessmentDialog() {
        MessageBottomSheetFragment.show(
            this,
            icon = R.drawable.ic_info,
            message = getString(R.string.msg_no_assesment),
            positiveButton = getString(R.string.ok),
        )
    }

    /**
     * The sheet's height is the content area's height minus the attachment frame's height, and its
     * callback updates the comment count shown here.
     */
    override fun onCommentsClicked(view: View) {
        AttachmentCommentsBottomSheetFragment.show(
            this,
            viewModel.attachmentId,
            (window.decorView.findViewById<View>(android.R.id.content).height - frameLayoutAttachment!!.height)
        ) { setCommentCountText(it) }
    }

    /**
     * Passes the view model's attachment to the share screen under the "attachment" extra.
     */
    override fun onShareClicked(view: View) {
        val intent = Intent(this, PartnerLibraryShareActivity::class.java)
        intent.putExtra("attachment", viewModel.attachment)
        startActivity(intent)
    }

    /**
     * A null count is shown as 0.
     */
    private fun setCommentCountText(commentCount: Int?) {
        val text = "${getString(R.string.comment)} ${commentCount ?: 0}"
        commentCountTextView?.text = text
    }
}
