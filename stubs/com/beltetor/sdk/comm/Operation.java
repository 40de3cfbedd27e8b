// Part of the ads SDK that no registry serves, written from its callers (AdManager, the service proxies).
package com.beltetor.sdk.comm;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A request running on the SDK's request threads.
 */
public class Operation {

	private static final ExecutorService _ExecutorServiceRequests = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "sdk-request");

			thread.setDaemon(true);
			return thread;
		}
	});

	private final Future<Result> _future;

	public Operation(Callable<Result> request) {
		_future = _ExecutorServiceRequests.submit(request);
	}

	/**
	 * Waits for the request's result.
	 */
	public Result get() throws InterruptedException, ExecutionException {
		return _future.get();
	}

	/**
	 * What the request failed with, or null while it runs or when it succeeded.
	 */
	public Exception getException() {
		if (!_future.isDone()) {
			return null;
		}

		try {
			_future.get();
			return null;
		} catch (ExecutionException e) {
			return (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		} catch (CancellationException e) {
			return e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

}
