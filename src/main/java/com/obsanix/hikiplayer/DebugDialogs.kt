/*
 * Debug aids for an activity: a small translucent red square opens a dialog that pretty-prints the
 * context and the main AppContainer objects. The dialog also offers killing the process or showing
 * logcat text from LogCollector. Every dialog message passes through buildMessage, which applies
 * one fixed text size.
 */
package com.obsanix.hikiplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Process
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.obsanix.tools.text.SimpleSpannableStringBuilder
import com.obsanix.tools.util.LogCollector
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.view.ViewUtils

object DebugDialogs {
    
    /**
     * Gives the whole text an absolute size of 12.
     */
    private fun buildMessage(ctx: Context, message: String): Spanned =
            SimpleSpannableStringBuilder(ctx).appendAbsoluteSize(12).append(message).build()
    
    fun showInfoDialog(ctx: Context) {
        // Reading these AppContainer members here builds any of them that were not created yet.
        AlertDialog.Builder(ctx)
                .setMessage(buildMessage(ctx, listOf(ctx, AppContainer.model, AppContainer.player, AppContainer.appearance, AppContainer.behavior, AppContainer.audioEffects, AppContainer.playlist)
                        .map { TextFormat.prettyPrint(it) }
                        .joinToString("\n")))
                .setPositiveButton("Kill") { _, _ -> Process.killProcess(Process.myPid()) }
                .setNeutralButton("Log") { _, _ -> showMessage(ctx, LogCollector.readLogcat()) }
                .create().show()
    }
    
    fun showMessage(ctx: Context, text: String) {
        AlertDialog.Builder(ctx).setMessage(buildMessage(ctx, text)).create().show()
    }
    
    /**
     * The square is 40dp on each side and is added to the content frame. It is skipped if that
     * frame is not a ViewGroup. Gravity is set after addView, because before that the view has no
     * layout params and the cast yields null.
     */
    fun showTouchOverlay(activity: Activity) {
        val res = activity.resources
        val size = ViewUtils.dpToPx(res, 40)
        val v = View(activity)
        v.setBackgroundColor(Color.argb(64, 255, 0, 0))
        v.setOnClickListener {
            showInfoDialog(activity)
        }
        (activity.findViewById(android.R.id.content) as? ViewGroup)?.addView(v, size, size)
        (v.layoutParams as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER_VERTICAL
    }
}
