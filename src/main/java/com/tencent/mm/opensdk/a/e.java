package com.tencent.mm.opensdk.a;

final class e implements Runnable {
	final b reporter;

	e(b reporter){this.reporter = reporter;}

	@Override
	public final void run() {
		// Sends what the buffer holds.
		b.sendBuffered(this.reporter);
	}
}
