/*
 * Fans login results out to listeners kept in one static, process-wide list. Callers register with
 * addAuthListener; onLoginSuccess or onLoginError then calls each registered listener in the order
 * it was added, until it is removed.
 */
package com.elrovik.android.choosetap.facebook;

import java.util.LinkedList;

/**
 * Passes login outcomes on to every registered auth listener.
 */
public class SessionEvents {

	private static final LinkedList<AuthListener> sAuthListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// Loops over a copy, so a listener that removes itself or adds another during its callback
		// does not break the loop; such a change takes effect from the next event.
		for (AuthListener listener : new LinkedList<AuthListener>(sAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(sAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
