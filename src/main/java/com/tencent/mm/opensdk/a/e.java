package com.tencent.mm.opensdk.a;

final class e implements Runnable {
	final b J;

	e(b reporter){this.J = reporter;}

	@Override
	public final void run() {
		// Sends what the buffer holds.
		b.access$3700(this.J);
	}
}
