package com.dratelin.core

/** The screen's name as analytics and logs know it. */
annotation class Screen(val name: String)
