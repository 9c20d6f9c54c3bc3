/*
 * Wraps PackageManager lookups and activity launches so that failures come back as a fallback
 * value instead of an exception. Each public getter or launcher runs through tryIgnore and turns
 * its null into an empty string, zero or false. The launchers first check that some activity
 * matches the intent, and only then start it.
 */
package com.obsanix.tools.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

object AppUtils
{
  // Runs the action and returns its result, or logs the exception and returns null
  private inline fun <T> tryIgnore(action: () -> T): T? =
      try {
        action()
      }
      catch (e: Exception) {
        println("wtf $e")
        Log.e("CommonUtils", "tryIgnore $e")
        null
      }

  private fun getPackageInfo(c: Context) = c.packageManager.getPackageInfo(c.packageName, 0)

  // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is the set an
  // implicit startActivity chooses from.
  fun canResolveIntent(ctx: Context, intent: Intent) = !ctx.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()

  fun getVersionName(ctx: Context) = tryIgnore { getPackageInfo(ctx).versionName } ?: ""

  fun getVersionCode(ctx: Context) = tryIgnore { getPackageInfo(ctx).versionCode } ?: 0

  fun startActivitySafely(ctx: Context, intent: Intent) = tryIgnore {
    if (canResolveIntent(ctx, intent)) {
      ctx.startActivity(intent)
      true
    }
    else
      false
  } ?: false

  fun startActivityForResultSafely(activity: Activity, intent: Intent, requestCode: Int) = tryIgnore {
    if (canResolveIntent(activity, intent)) {
      activity.startActivityForResult(intent, requestCode)
      true
    }
    else
      false
  } ?: false

  fun getAppName(ctx: Context) =
      tryIgnore {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(ctx.packageName, 0)).toString()
      } ?: ""

}
