package com.zoho.livechat.android.utils

import android.content.Context
import extensions.ContextUtil

object ResourceUtil {
    /** The theme colour of [attr], or 0 when the theme does not set it. */
    fun getColorAttribute(context: Context, attr: Int): Int = ContextUtil.getColorAttribute(context, attr)
}
