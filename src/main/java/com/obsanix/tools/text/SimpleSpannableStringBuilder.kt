/*
 * Builds styled text by appending plain text and noting where each style starts, then attaching
 * the style from that start to the current end of the text when it is closed or when build() runs.
 * Open styles wait in a list of records, so any text appended after a style is opened falls inside
 * it until it closes. closeRelativeSize closes only the most recently opened relative-size style.
 * build applies every record still open, in the order they were opened, and then empties the list.
 */
package com.obsanix.tools.text

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

class SimpleSpannableStringBuilder(private val context: Context) {
    private val spannable = SpannableStringBuilder()
    private val spans = ArrayList<SpanRecord>()

    /**
     * A null sequence appends nothing, and the builder is still returned for chaining.
     */
    fun append(sequence: CharSequence?) = self(sequence?.let { spannable.append(it) })

    fun appendRelativeSize(size: Float) = addSpan(SpanType.RelativeTextSize, RelativeSizeSpan(size))

    fun appendTextColor(color: Int) = addSpan(SpanType.TextColor, ForegroundColorSpan(color))

    /**
     * With dp true, the size is read as density-independent pixels rather than raw pixels.
     */
    fun appendAbsoluteSize(size: Int, dp: Boolean = true) =
        addSpan(SpanType.AbsoluteTextSize, AbsoluteSizeSpan(size, dp))

    fun closeRelativeSize() =
        closeSpan(SpanType.RelativeTextSize)

    fun appendNewline() = append("\n")

    // Remembers where the span starts; it is applied when closed or on build()
    private fun addSpan(type: SpanType, o: Any) =
        self(spans.add(SpanRecord(type, o, spannable.length)))

    private fun applySpan(record: SpanRecord) {
        // The span ends at the text length right now, so a style opened at length 3 and applied at
        // length 8 covers characters 3 to 7; text later inserted at either edge stays outside it.
        spannable.setSpan(record.span, record.start, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Drops its argument and returns the builder, so each one-expression method can be chained.
     */
    private fun self(o: Any?) = this

    override fun toString() = spannable.toString()

    fun build(): Spanned {
        spans.forEach { span -> applySpan(span) }
        spans.clear()
        return spannable
    }

    private fun closeSpan(type: SpanType) =
        self(spans.lastOrNull { it.type == type }?.let { applySpan(it); spans.remove(it) })

    private enum class SpanType {
        Normal,
        Bold,
        Italic,
        BgColor,
        TextColor,
        Appearance,
        Subscript,
        Superscript,
        Underline,
        Strikethrough,
        RelativeTextSize,
        AbsoluteTextSize,
        TextScaleX,
        Alignment,
        LeadingMargin,
        Font,
    }

    private class SpanRecord(val type: SpanType, val span: Any, val start: Int)
}
