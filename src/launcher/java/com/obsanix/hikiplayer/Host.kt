package com.obsanix.hikiplayer

import android.app.Application
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What Android does for the app and Robolectric leaves out: it runs the services the app starts,
 * and lets the app's background threads finish while the main looper runs.
 */
class Host(private val app: Application) {
    private var service: ServiceController<PlaybackService>? = null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(5)
        }
    }

    /** Hands each service intent the app started to the one PlaybackService, created on the first. */
    fun runServices(): PlaybackService? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
            idle()
        }
        return service?.get()
    }

    fun stopService() {
        service?.destroy()
        service = null
    }
}
