package com.sydario.qoriinter;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodeGenerator() {
	}

	/**
	 * A fresh request code on each call, so PendingIntents that differ only in extras stay
	 * apart.
	 */
	static int next() {
		return lastCode.incrementAndGet();
	}
}
