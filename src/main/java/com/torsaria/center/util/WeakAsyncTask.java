/*
 * AsyncTask that holds its target only through a WeakReference. The background step and the
 * completion step both read that reference first and skip the subclass hook once the target has
 * been collected.
 */
package com.torsaria.center.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 弱引用目标的 AsyncTask：目标被回收后不再执行回调
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
	private final WeakReference<WeakTarget> target;

	public WeakAsyncTask(WeakTarget target) {
		this.target = new WeakReference<WeakTarget>(target);
	}

	@Override
	protected final Result doInBackground(Params... params) {
		WeakTarget t = target.get();
		// With the target gone, the subclass method is not called and null becomes the result.
		return t == null ? null : doInBackground(t, params);
	}

	protected abstract Result doInBackground(WeakTarget target, Params... params);

	@Override
	protected final void onPostExecute(Result result) {
		WeakTarget t = target.get();
		if (t != null) {
			onPostExecute(t, result);
		}
	}

	protected void onPostExecute(WeakTarget target, Result result) {
	}
}
