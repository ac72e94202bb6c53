/*
 * Holds the content of one slider page; the button texts and handlers are optional, and canvasId
 * and pictureId are resource ids.
 */
package com.example.prototype

import android.view.View

data class Slide(
        val title: String,
        val plainText: String,
        val canvasId: Int,
        val pictureId: Int,
        val textForButton1: String?,
        val textForButton2: String?,
        val handlerForButton1: View.OnClickListener?,
        val handlerForButton2: View.OnClickListener?
)
