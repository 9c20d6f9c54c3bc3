/*
 * Base for models that tell attached views to redraw and that run work off the main thread.
 * DeviceUtils.isModern, read once at construction, picks one of two paths: an RxJava subject with
 * main-thread subscriptions, or a single stored view reached through Activity.runOnUiThread. Each
 * method branches on whether the subject exists.
 */
package com.obsanix.hikiplayer.model

import android.app.Activity
import com.obsanix.tools.util.TextFormat
import com.obsanix.tools.util.DeviceUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

abstract class UpdatableModel {

	interface UpdateView {
		fun updateView()
	}

	var isEnabled = true
	var isUpdating = false
	private val outSubject: PublishSubject<Boolean>?
	private val disposables = CompositeDisposable()
	private var view: UpdateView? = null

	init {
		outSubject = if (DeviceUtils.isModern) PublishSubject.create() else null
	}

	override fun toString(): String {
		return TextFormat.toStringWithFields(this, "isUpdating=$isUpdating")
	}

	open fun addDisposable(disposable: Disposable) = disposables.add(disposable)

	open fun dispose() {
		if (outSubject != null) disposables.clear()
		else view = null
	}

	open fun attachView(view: UpdateView) =
		if (outSubject != null) {
			// Each call adds another subscription, so several views can listen until dispose; the
			// legacy path replaces the one stored view.
			addDisposable(outSubject
					.onErrorReturn { false }
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe { view.updateView() })
		} else {
			this.view = view
		}

	protected fun refresh() =
		if (outSubject != null) outSubject.onNext(isUpdating)
		else (view as? Activity)?.runOnUiThread {
			view?.updateView()
		}

	protected fun runAsync(action: ()->Boolean, finishAction: (Boolean)->Unit) =
		if (outSubject != null) Single
			.fromCallable { action() }
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ finishAction(it) }, { finishAction(false) })
		else Thread {
			val wasSuccess = action()
			(view as? Activity)?.runOnUiThread {
				finishAction(wasSuccess)
			}
		}.start()
}
