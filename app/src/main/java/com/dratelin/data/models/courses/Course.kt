/*
 * A course reference, Serializable so it fits in a navigation bundle.
 */
package com.dratelin.data.models.courses

import java.io.Serializable

class Course(val courseTitle: String? = null) : Serializable
