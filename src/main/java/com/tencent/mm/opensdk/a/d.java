package com.tencent.mm.opensdk.a;

import java.util.List;

final class d implements Runnable {
	final b F;
	final List G;

	d(b reporter,List events){this.F = reporter;this.G=events;}

	@Override
	public final void run() {
		// Sends this batch directly, bypassing the buffer.
		b.access$4300(this.G);
	}
}
