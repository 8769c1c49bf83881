package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class c implements ThreadFactory {
	final b reporter;
	private final AtomicInteger count = new AtomicInteger();

	c(b reporter){this.reporter = reporter;}

	@Override
	public final Thread newThread(Runnable r) {
		// Daemon threads, so the reporter never keeps the process alive.
		Thread t = new Thread(r, "PayReport-" + this.count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
