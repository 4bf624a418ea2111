/*
 * Posted by TaskManager for state changes of non-download requests, it passes one request's type,
 * token and state to each non-null state callback while holding TaskManager.LOCK.
 */
package com.brisato.lib.utils;

import java.util.List;

final class ListenerDispatcher implements Runnable {
	
	private TaskManager manager = null;
	private final NetworkRequest task;
	
	ListenerDispatcher(TaskManager man, NetworkRequest request) {
		super();
		manager = man;
		task = request;
	}
	
	public final void run() {
		synchronized (TaskManager.LOCK) {
			for (DownloadControl dc : (List<DownloadControl>) manager.stateCallbacks) {
				if (dc != null) {
					dc.onStateChanged(task.taskType, task.token, task.state, task);
				}
			}
		}
	}
}
