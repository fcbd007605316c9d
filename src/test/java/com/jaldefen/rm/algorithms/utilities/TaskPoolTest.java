/*
 * Checks TaskPool with one and with several threads. Runnable and Callable tasks go through
 * execute, waitForCompletion and shutdown. With one thread, tasks run in the caller's thread.
 * killAndShutdown interrupts running tasks and rejects new ones, and a failing task makes shutdown
 * throw while stopping the other tasks.
 */
package com.jaldefen.rm.algorithms.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskPoolTest {

	@Test
	void sameResultsWithOneThreadAndSeveral() throws Exception {
		for (int threads : new int[] { 1, 3 }) {
			TaskPool pool = new TaskPool(threads);
			AtomicInteger sum = new AtomicInteger();
			for (int i = 1; i <= 100; i++) {
				final int n = i;
				pool.execute(() -> {
					sum.addAndGet(n);
				});
			}
			Future<Integer> square = pool.execute(() -> 12 * 12);
			// With 3 threads the tasks run elsewhere, so sum is read only after waitForCompletion;
			// the expected 5050 is 1 + 2 + … + 100.
			pool.waitForCompletion();
			assertEquals(5050, sum.get());
			assertEquals(144, square.get());
			assertTrue(square.isDone());
			pool.shutdown();
		}
	}

	@Test
	void oneThreadRunsInPlace() throws Exception {
		TaskPool pool = new TaskPool(1);
		Thread[] runner = new Thread[1];
		pool.execute(() -> {
			runner[0] = Thread.currentThread();
		});
		// With one thread, execute runs the task before returning, so runner is already set.
		assertEquals(Thread.currentThread(), runner[0]);
		// a task runs once, whether its result is read or not
		AtomicInteger calls = new AtomicInteger();
		Future<Integer> done = pool.execute(calls::incrementAndGet);
		assertEquals(1, calls.get());
		// The Future is already complete, so cancel returns false, and repeated get calls must not
		// run the task again.
		assertFalse(done.cancel(true));
		assertEquals(1, done.get());
		assertEquals(1, done.get());
		assertEquals(1, calls.get());
	}

	@Test
	void killAndShutdownStopsThePool() throws Exception {
		TaskPool pool = new TaskPool(2);
		CountDownLatch started = new CountDownLatch(1), interrupted = new CountDownLatch(1);
		pool.execute(() -> {
			started.countDown();
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		});
		// Waiting for started makes sure the task is sleeping, so it is the interrupt from
		// killAndShutdown that ends it.
		started.await();
		pool.killAndShutdown();
		assertTrue(interrupted.await(10, TimeUnit.SECONDS));
		assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> {
		}));
	}

	@Test
	void shutdownStopsThePoolWhenATaskFails() throws Exception {
		TaskPool pool = new TaskPool(2);
		CountDownLatch interrupted = new CountDownLatch(1);
		// The cast selects the Runnable overload of execute, since the lambda only throws and
		// could also match a Callable.
		pool.execute((Runnable) () -> {
			throw new IllegalStateException();
		});
		pool.execute(() -> {
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		});
		// shutdown reports the failed task as a RuntimeException, and it must interrupt the
		// sleeping task as well.
		assertThrows(RuntimeException.class, pool::shutdown);
		assertTrue(interrupted.await(10, TimeUnit.SECONDS));
	}
}
