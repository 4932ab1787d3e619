/*
 * Steps are stored in two parallel lists, tasks and onMain, which stay aligned because each
 * builder method adds to both. start hands null to step 0. Each step's runnable runs its task,
 * then dispatches the next step from the thread it ran on. The chain ends after the last step, or
 * when a task throws.
 */
package com.duapps.ad.video.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs its steps in order, each given the previous step's result: background steps on a worker
 * thread, main steps on the main looper.
 */
public class TaskChain<T> {
	public interface Task<T> {
		T run(T value);
	}

	private static final Executor WORKER = Executors.newCachedThreadPool();
	private final List<Task<T>> tasks = new ArrayList<Task<T>>();
	private final List<Boolean> onMain = new ArrayList<Boolean>();

	public TaskChain<T> runInBackground(Task<T> task) {
		tasks.add(task);
		onMain.add(false);
		return this;
	}

	public TaskChain<T> runOnMainThread(Task<T> task) {
		tasks.add(task);
		onMain.add(true);
		return this;
	}

	public void start() {
		runStep(0, null);
	}

	private void runStep(final int index, final T value) {
		if (index >= tasks.size()) {
			return;
		}
		Runnable step = new Runnable() {
			@Override
			public void run() {
				runStep(index + 1, tasks.get(index).run(value));
			}
		};
		if (onMain.get(index)) {
			new Handler(Looper.getMainLooper()).post(step);
		} else {
			WORKER.execute(step);
		}
	}
}
