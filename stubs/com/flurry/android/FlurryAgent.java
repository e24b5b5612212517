/*
 * Stand-in for the Flurry analytics agent (not served by any registry). It sends nothing: a
 * session start posts the app's StartSessionRunnable to the main thread, which initialises this
 * agent once and then counts the session as open until onEndSession.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FlurryAgent {
	private static final FlurryAgent agent = new FlurryAgent();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	boolean u_2 = false;
	private String apiKey;
	private int openSessions = 0;

	public static void onStartSession(Context context, String apiKey) {
		agent.apiKey = apiKey;
		handler.post(new StartSessionRunnable(agent, context, false));
	}

	public static void onEndSession(Context context) {
		if (agent.openSessions > 0) {
			agent.openSessions--;
		}
	}

	/**
	 * Sessions started and not yet ended.
	 */
	public static int getOpenSessions() {
		return agent.openSessions;
	}

	static void access$1800(FlurryAgent agent, Context context) {
		agent.u_2 = agent.apiKey != null;
	}

	static void access$2400(FlurryAgent agent, Context context, boolean startedFromNotification) {
		if (agent.u_2) {
			agent.openSessions++;
		}
	}
}
