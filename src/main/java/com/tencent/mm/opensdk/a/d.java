/*
 * Runnable that sends its batch straight away on an executor thread, skipping the reporter's
 * buffer.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

final class d implements Runnable {
	final b reporter;
	final List events;

	d(b reporter,List events){this.reporter = reporter;this.events=events;}

	@Override
	public final void run() {
		b.sendNow(this.events);
	}
}
