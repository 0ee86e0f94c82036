/*
 * Declares the attachment endpoints as Retrofit suspend calls, each under the attachment's id.
 * Every reply except the raw download is wrapped in BaseWrapper. A non-2xx status makes a call
 * throw instead of returning, which is why callers wrap these calls in runCatching.
 */
package com.dratelin.data.network

import com.dratelin.data.models.BaseWrapper
import com.dratelin.data.models.attachment.AttachmentCommentsWrapper
import com.dratelin.data.models.attachment.SubmitAssesmentResponceApi
import com.dratelin.data.models.attachment.VideoAssesmentQuestionResponseModel
import com.dratelin.data.models.digitallibrary.Attachment
import com.dratelin.data.models.parentlibrary.GetPartnerLibraryVideoUrl
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

/** The LMS's attachment calls; the token goes with each one (see AppModule). */
interface LmsApi {
    /**
     * Retrofit rejects a null path value, so a call for an attachment without an id fails before
     * any request is sent.
     */
    @GET("attachments/{id}")
    suspend fun details(@Path("id") id: String?): BaseWrapper<Attachment>

    @GET("attachments/{id}/stream")
    suspend fun streamUrl(@Path("id") id: String?): BaseWrapper<GetPartnerLibraryVideoUrl>

    @GET("attachments/{id}/comments")
    suspend fun comments(@Path("id") id: String?): BaseWrapper<AttachmentCommentsWrapper>

    /**
     * Sent as a form body with one "text" field, and answered with the updated comments.
     */
    @FormUrlEncoded
    @POST("attachments/{id}/comments")
    suspend fun addComment(@Path("id") id: String?, @Field("text") text: String): BaseWrapper<AttachmentCommentsWrapper>

    @POST("attachments/{id}/like")
    suspend fun like(@Path("id") id: String?): BaseWrapper<Attachment>

    @POST("attachments/{id}/understand")
    suspend fun understand(@Path("id") id: String?): BaseWrapper<Attachment>

    @POST("attachments/{id}/read")
    suspend fun read(@Path("id") id: String?): BaseWrapper<Attachment>

    /**
     * The status string goes in the "seconds" form field.
     */
    @FormUrlEncoded
    @POST("attachments/{id}/progress")
    suspend fun progress(@Path("id") id: String?, @Field("seconds") seconds: String): BaseWrapper<Any>

    @GET("attachments/{id}/questions")
    suspend fun questions(@Path("id") id: String?): BaseWrapper<VideoAssesmentQuestionResponseModel>

    /**
     * The map is sent as a JSON object of question id to choice index, such as {"q1": 2}.
     */
    @POST("attachments/{id}/answers")
    suspend fun submitAnswers(@Path("id") id: String?, @Body answers: Map<String, Int>): BaseWrapper<Any>

    @GET("attachments/{id}/grade")
    suspend fun grade(@Path("id") id: String?): BaseWrapper<SubmitAssesmentResponceApi>

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}
