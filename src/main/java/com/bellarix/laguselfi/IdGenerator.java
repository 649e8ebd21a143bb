package com.bellarix.laguselfi;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new number per call, for PendingIntent request codes. */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// The first id is 1. Numbers are unique only within one process, as the counter starts
		// over with it.
		return lastId.incrementAndGet();
	}
}
