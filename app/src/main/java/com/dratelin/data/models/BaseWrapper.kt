package com.dratelin.data.models

/** The LMS's answer: its data, its message and whether it succeeded. */
class BaseWrapper<T>(val data: T? = null, val message: String? = null, val success: Boolean? = null)
