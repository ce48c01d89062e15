package com.bratalor.svchat;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Comprobación de si hay alguna FirebaseApp inicializada.
 */
final class Fcm {

	private Fcm() {}

	/**
	 * Si la comprobación lanza, se da por no disponible en vez de dejar que
	 * el error se propague.
	 */
	static boolean disponible(Context contexto) {
		try {
			// With no FirebaseApp initialised, the list is empty and the result is false.
			return !FirebaseApp.getApps(contexto).isEmpty();
		} catch (RuntimeException error) {
			return false;
		}
	}
}
