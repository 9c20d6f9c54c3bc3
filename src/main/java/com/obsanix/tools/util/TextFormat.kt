/*
 * String helpers for debug output. prettyPrint reflows an object's toString by breaking after '('
 * and ',' and indenting two spaces per nesting level, while keeping square-bracketed lists on one
 * line. The other helpers build or extend strings of the form "Name(a, b)", or parse an integer as
 * null on failure.
 */
package com.obsanix.tools.util

import android.util.Log

object TextFormat {
    private const val BULLET = "\u2022"
    private const val ARROW = "\u2192"
    private const val DASH = "\u2014"
    private const val NBSP = "\u00A0"
    private const val HEART = "\u2665"
    private const val CIRCLE = "\u25CF"
    private const val TRIANGLE = "\u25B2"

    fun prettyPrint(obj: Any): String {
        val result = StringBuilder()
        var indentLevel = 0
        var inBrackets = false
        // "A(x=1, b=B(y=2))" becomes "A(\n  x=1,\n  b=B(\n    y=2\n  )\n)"; a space is kept only
        // after a character other than a space or a newline, so the one after each comma is
        // dropped.
        for (char in obj.toString()) {
            when (char) {
                '(' -> {
                    indentLevel++
                    result.append("(\n")
                    // coerceAtLeast keeps an unbalanced ')' from passing a negative count to
                    // repeat.
                    result.append(" ".repeat(indentLevel.coerceAtLeast(0)*2))
                }
                ')' -> {
                    indentLevel--
                    result.append("\n")
                    result.append(" ".repeat(indentLevel.coerceAtLeast(0)*2))
                    result.append(")")
                }
                '[' -> {
                    result.append("[")
                    // The flag does not count nesting, so the first ']' ends bracket mode even
                    // inside nested lists.
                    inBrackets = true
                }
                ']' -> {
                    result.append("]")
                    inBrackets = false
                }
                ',' -> {
                    if (inBrackets) result.append(",")
                    else {
                        result.append(",\n")
                        result.append(" ".repeat(indentLevel.coerceAtLeast(0)*2))
                    }
                }
                ' ' -> if (result.isNotEmpty() && result.last() != ' ' && result.last() != '\n') result.append(char)
                else -> result.append(char)
            }
        }
        return result.toString()
    }

    fun parseIntOrNull(string: String): Int? {
        return try {
            string.toInt()
        } catch (e: Exception) {
            println("wtf $e")
            Log.e("CommonUtils", "tryIgnore $e")
            null
        }
    }

    fun toStringWithFields(obj: Any, vararg fields: String): String {
        return obj.javaClass.simpleName + "(" + fields.joinToString(", ") + ")"
    }

    fun appendFields(superString: String, vararg fields: String): String {
        // dropLast removes the closing ')', so "A(x)" with "y" becomes "A(x, y)".
        return superString.dropLast(1) + ", " + fields.joinToString(", ") + ")"
    }
}
