/*
 * Pairs a bitmap with its source file, and equality and hashing use only the file. byteSize is
 * computed once, as rowBytes times height, and recycle does not reset it.
 */
package com.obsanix.hikiplayer.model

import android.graphics.Bitmap
import java.io.File

class FileBitmap(val file: File, private val ownsBitmap: Boolean, bitmap: Bitmap?) {
	var bitmap = bitmap; private set
	val byteSize = (bitmap?.rowBytes ?: 0) * (bitmap?.height ?: 0)

	fun recycle() {
		bitmap?.let {
			if (!it.isRecycled) {
				it.recycle()
				bitmap = null
			}
		}
	}

	override fun equals(other: Any?): Boolean {
		return this === other || other is FileBitmap && file == other.file
	}

	override fun hashCode(): Int {
		return file.hashCode()
	}
}
