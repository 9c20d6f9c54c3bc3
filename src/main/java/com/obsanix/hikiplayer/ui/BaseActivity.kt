/*
 * Base activity that logs lifecycle events and updateView calls while LogCollector is enabled,
 * tracks whether the screen is resumed, and caches view lookups by id. Back and up navigation both
 * go through isBackEnabled, so a subclass that overrides it to return false blocks both.
 */
package com.obsanix.hikiplayer.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import com.obsanix.hikiplayer.model.UpdatableModel
import com.obsanix.tools.util.LogCollector
import java.util.HashMap

open class BaseActivity : AppCompatActivity(), UpdatableModel.UpdateView
{

	// True only between onResume and onPause; subclasses can read it but not change it.
	// Activity has a hidden final isResumed(), so the getter takes another JVM name.
	@get:JvmName("isScreenResumed")
	protected var isResumed = false
		private set
	override fun onCreate(savedInstanceState: Bundle?)
	{
		if (LogCollector.enabled)
		{
			// logs the subclass's simple name, the thread and the event
			val className = javaClass.simpleName
			Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} onCreate")
		}
		super.onCreate(savedInstanceState)
	}

	override fun setContentView(layoutResID: Int)
	{
		super.setContentView(layoutResID)
	}

	override fun onResume()
	{
		if (LogCollector.enabled)
		{
			val className = javaClass.simpleName
			Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} onResume")
		}
		super.onResume()
		// The flag is set only after super.onResume returns. In onPause it is cleared after
		// super.onPause.
		isResumed = true
	}

	override fun onPause()
	{
		if (LogCollector.enabled)
		{
			val className = javaClass.simpleName
			Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} onPause")
		}
		super.onPause()
		isResumed = false
	}

	override fun onBackPressed()
	{
		// When isBackEnabled is false, the press is dropped and nothing happens.
		if (isBackEnabled()) super.onBackPressed()
	}


	override fun onSupportNavigateUp(): Boolean
	{
		// Up finishes this activity instead of navigating to a parent. It returns false when back
		// is disabled, which reports the up press as unhandled.
		if (isBackEnabled())
		{
			finish()
			return true
		}
		else return false
	}


	open fun isBackEnabled() = true
	// This only logs; subclasses override it to refresh their views.
	override fun updateView()
	{
		if (LogCollector.enabled)
		{
			val className = javaClass.simpleName
			Log.d(LogCollector.tag, "$className ${Thread.currentThread().name} updateView")
		}
	}

	// Created lazily on the first findCachedView call.
	private var viewCache: HashMap<Int, View?>? = null
	fun findCachedView(id: Int): View?
	{
		val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
		// getOrPut treats a stored null as absent, so an id with no view is searched again on each
		// call. Views that are found are returned from the cache from then on.
		return cache.getOrPut(id) { findViewById(id) }
	}

}
