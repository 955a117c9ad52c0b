/*
 * Caps concurrent tasks at five, each on a new Thread, and starts pending ones oldest first as
 * slots free up.
 */
package com.ixmenia.api;

import java.util.ArrayList;

public class TaskQueue {
	private static TaskQueue instance;
	private ArrayList<Runnable> running;
	private ArrayList<Runnable> pending;
	
	private TaskQueue() {
		running = new ArrayList<Runnable>();
		pending = new ArrayList<Runnable>();
	}
	
	public static TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}
	
	public synchronized void enqueue(Runnable r) {
		pending.add(r);
		// at most five tasks run at the same time
		if (running.size() < 5) {
			startNext();
		}
	}

	/**
	 * Reached only under the instance lock, from enqueue or onTaskFinished.
	 */
	private void startNext() {
		if (!pending.isEmpty()) {
			Runnable r = pending.get(0);
			pending.remove(0);
			running.add(r);
			new Thread(r).start();
		}
	}
	
	/**
	 * Removing frees one slot and startNext fills it, so no more than five run at once.
	 */
	public synchronized void onTaskFinished(Runnable r) {
		running.remove(r);
		startNext();
	}
	
}
