package com.jaldefen.rm.algorithms.utilities;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Allows tasks to be split across multiple threads
 */
public class TaskPool {
	/**
	 * Every public method checks threadCount > 1 before touching executorService or futures,
	 * because both are null in inline mode.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n" +
			                               "5725-T18\n" +
			                               "(C)Copyright Sample Vendor 2014-2016.\n" +
			                               "US Government Users Restricted Rights - Use, duplication or\n" +
			                               "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

	/**
	 * The number of available processors to the Java Virtual Machine
	 */
	public static final int DEFAULT_THREAD_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * The executor service
	 */
	private final ExecutorService executorService;

	/**
	 * The pending results of the tasks submitted to the executor service
	 */
	private final ConcurrentLinkedQueue<Future<?>> futures;

	/**
	 * The number of threads allowed by this pool
	 */
	private final int threadCount;

	/**
	 * Creates a default pool with {@link #DEFAULT_THREAD_COUNT}.
	 * @see #TaskPool(int)
	 * @see #DEFAULT_THREAD_COUNT
	 * @see #threadCount()
	 */
	public TaskPool() {
		this(DEFAULT_THREAD_COUNT);
	}

	/**
	 * Generates a task pool
	 * @param threadCount The number of threads to use
	 * @see #TaskPool()
	 * @see #DEFAULT_THREAD_COUNT
	 * @see #threadCount()
	 */
	public TaskPool(int threadCount) {
		this.threadCount = threadCount;
		// A count of 1 or less, including zero or negative, creates no executor, and every task
		// then runs on the caller's thread.
		if (threadCount > 1) {
			executorService = Executors.newFixedThreadPool(threadCount);
			futures = new ConcurrentLinkedQueue<>();
		} else {
			executorService = null;
			futures = null;
		}
	}

	/**
	 * Returns the number of allowed threads, according to the values passed at construction time
	 * @return The number of allowed threads
	 * @see #TaskPool(int)
	 * @see #TaskPool()
	 * @see #DEFAULT_THREAD_COUNT
	 */
	public int threadCount() {
		return threadCount;
	}

	/**
	 * Executes a task
	 * @param task The task to execute
	 */
	public void execute(final Runnable task) {
		// In inline mode a runtime exception from the task reaches the caller directly, unwrapped.
		if (threadCount > 1)
			futures.add(executorService.submit(task));
		else
			task.run();
	}

	/**
	 *  Executes a task
	 * @param <T> The output type of the task
	 * @param task The task to execute
	 * @return A future representing pending completion of the task
	 */
	public <T> Future<T> execute(final Callable<T> task) {
		if (threadCount > 1) {
			Future<T> f = executorService.submit(task);
			futures.add(f);
			return f;
		}

		// The task runs in the instance initializer, so it has finished or failed before execute
		// returns. Any Exception is kept and rethrown from get() as ExecutionException, while an
		// Error propagates at once.
		return new Future<T>() {
			boolean completed = false;
			boolean cancelled = false;
			T result;
			Exception exception;

			{
				try {
					result = task.call();
				} catch (Exception e) {
					exception = e;
				}
				completed = true;
			}

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				// Cancelling never succeeds here, because completed is already true once
				// construction ends.
				if (completed)
					return false;

				cancelled = true;
				return true;
			}

			@Override
			public T get() throws InterruptedException, ExecutionException {
				if (cancelled)
					throw new CancellationException();
				if (exception != null)
					throw new ExecutionException(exception);
				return result;
			}

			@Override
			public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				// The timeout is ignored, since the result is already available.
				return get();
			}

			@Override
			public boolean isCancelled() {
				return cancelled;
			}

			@Override
			public boolean isDone() {
				return completed || cancelled;
			}
		};
	}

	/**
	 * Waits for completion of all the tasks
	 */
	public void waitForCompletion() {
		if (threadCount > 1)
			while (!futures.isEmpty())
				try {
					// Each future is removed before get(), so the first failure leaves the rest
					// queued. Execution and interrupt failures both arrive wrapped in
					// RuntimeException.
					futures.remove().get();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
	}

	/**
	 * Waits for completion of all the tasks, and shuts down the thread pool
	 */
	public void shutdown() {
		if (threadCount > 1) {
			try {
				waitForCompletion();
			} finally {
				// This runs even when a task failed, interrupting tasks that are still running.
				executorService.shutdownNow();
			}
		}
	}

	/**
	 * Stops all the tasks, and shuts down the thread pool
	 */
	public void killAndShutdown() {
		// Queued futures are not cleared, so a later waitForCompletion can still see them.
		if (threadCount > 1)
			executorService.shutdownNow();
	}
}
