/*
 * Holds an agent, a context and a flag from its constructor so that the session start can run
 * later, off the caller's stack.
 */
package com.flurry.android;

import android.content.Context;

final class StartSessionRunnable implements Runnable {

	private FlurryAgent agent;

	private Context context;

	private boolean flag;

	StartSessionRunnable(FlurryAgent agent, Context context,
			boolean startedFromNotification) {
		this.agent = agent;
		this.context = context;
		this.flag = startedFromNotification;
	}

	public final void run() {
		// access$1800 runs first, and only while the agent's u_2 is false. access$2400 follows on
		// every run and receives the stored flag.
		if (!agent.u_2) {
			FlurryAgent.access$1800(agent, context);
		}
		FlurryAgent.access$2400(agent, context, flag);
	}
}
