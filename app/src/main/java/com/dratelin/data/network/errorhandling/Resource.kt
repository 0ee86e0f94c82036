package com.dratelin.data.network.errorhandling

import com.dratelin.data.models.BaseWrapper

/** One LMS call as the screens see it: loading shown or hidden, its result, or its error. */
sealed class Resource<out T> {
    class Loading(val show: Boolean) : Resource<Nothing>()

    class Success<out T>(val data: T?) : Resource<T>() {
        /**
         * This is null when data is not a BaseWrapper or when the LMS left success out.
         */
        fun isSuccess(): Boolean? = (data as? BaseWrapper<*>)?.success
    }

    class Error<out T>(val message: String?) : Resource<T>()

    /**
     * It returns null for Loading and Error. The cast is unchecked, so a wrong E only fails where
     * the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <E> element(): E? = (this as? Success<*>)?.data as E?
}
