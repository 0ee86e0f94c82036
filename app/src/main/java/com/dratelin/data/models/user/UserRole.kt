/*
 * User roles; only students and guardians are offered downloads.
 */
package com.dratelin.data.models.user

enum class UserRole { STUDENT, GUARDIAN, TEACHER }
