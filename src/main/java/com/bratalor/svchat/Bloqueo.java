package com.bratalor.svchat;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
	 * Candado biométrico/PIN de la propia app para entrar o volver. Es opcional
	 * y está apagado mientras no se active.
 */
final class Bloqueo {

	/**
	 * Plazos admitidos, en minutos. El primero es el más corto y el
	 * predeterminado.
	 */
	static final int PLAZO_CORTO = 1;
	/**
	 * Timeouts other than 1, 5 and 15 minutes are never stored or used, because plazoValido maps
	 * any other value back to PLAZO_CORTO.
	 */
	static final int PLAZO_MEDIO = 5;
	static final int PLAZO_LARGO = 15;

	private static final String ETIQUETA = "SVChat";

	private static final String PREFS = "svchat_bloqueo";
	private static final String P_ACTIVO = "activo";
	private static final String P_MINUTOS = "minutos";

	/**
	 * Instante (reloj que avanza también con la pantalla apagada) en que la app
	 * se fue a segundo plano. No se usa el reloj de pared para que un cambio de
	 * hora no dé por cumplido el plazo. Si aun así el tiempo fuera sale
	 * negativo, se trata como un plazo cumplido.
	 */
	private static long fueraDesde;

	/** Si la app ha estado en segundo plano desde la última vez que se desbloqueó. */
	private static boolean fuera;

	/** Si el usuario ya se ha identificado en esta sesión. */
	private static boolean desbloqueada;

	private Bloqueo() {
		// Solo contiene utilidades estáticas; no hay nada que crear.
	}

	static boolean activo(Context contexto) {
		return prefs(contexto).getBoolean(P_ACTIVO, false);
	}

	/**
	 * El plazo configurado, ya saneado. Quien lee las preferencias no puede
	 * fiarse de que el valor esté entre los ofrecidos.
	 */
	static int minutos(Context contexto) {
		return plazoValido(prefs(contexto).getInt(P_MINUTOS, PLAZO_CORTO));
	}

	/** Activa el bloqueo y deja la app desbloqueada en esta sesión. */
	static boolean activar(Context contexto, int minutos) {
		if (!dispositivoTieneBloqueo(contexto)) {
			// Sin bloqueo del teléfono no hay de dónde sacar la identidad.
			return false;
		}
		// commit() writes synchronously so that the failure can be detected. The return value is
		// still true because the session itself is unlocked.
		if (!prefs(contexto).edit()
			.putBoolean(P_ACTIVO, true)
			.putInt(P_MINUTOS, plazoValido(minutos))
			.commit()) {
			Log.e(ETIQUETA, "bloqueo: no se pudo guardar en disco (sigue activo en esta sesión)");
		}

		marcarDesbloqueada();
		return true;
	}

	/** Solo cambia el plazo, sin tocar el interruptor ni la sesión. */
	static void cambiarMinutos(Context contexto, int minutos) {
		// The result of commit() is ignored here. If the write fails, the old timeout stays on
		// disk.
		prefs(contexto).edit().putInt(P_MINUTOS, plazoValido(minutos)).commit();
	}

	static void desactivar(Context contexto) {
		// Only the switch is turned off. The stored timeout and the session state are kept, so
		// turning the lock back on without a timeout would pick up the earlier one.
		prefs(contexto).edit().putBoolean(P_ACTIVO, false).commit();
	}

	/** Si hay PIN, huella o similar configurado en el móvil: sin él no hay bloqueo que valga. */
	static boolean dispositivoTieneBloqueo(Context contexto) {
		KeyguardManager llaves = contexto.getSystemService(KeyguardManager.class);
		return llaves != null && llaves.isDeviceSecure();
	}

	/** Se llama al irse o poder irse la app a segundo plano. Idempotente. */
	static synchronized void marcarSegundoPlano(Context contexto) {
		// Repeated calls while the app is already outside must not move fueraDesde forward. Doing
		// so would shorten the counted time and delay the lock.
		if (fuera) {
			return;
		}

		fuera = true;
		fueraDesde = SystemClock.elapsedRealtime();
	}

	/** Revisa si el tiempo fuera ya cumple el plazo. */
	static synchronized void alVolver(Context contexto) {
		revisarPlazo(contexto);
	}

	/**
	 * Si hay que mostrar el candado ahora. Marca «en primer plano», así que una
	 * llamada posterior no vuelve a decidir nada.
	 */
	static synchronized boolean debeBloquear(Context contexto) {
		// The check has to run before fuera is cleared, because revisarPlazo does nothing once
		// fuera is false.
		revisarPlazo(contexto);
		// Clearing this makes any later call return the same answer until the app goes to the
		// background again.
		fuera = false;
		return !desbloqueada;
	}

	static synchronized void marcarDesbloqueada() {
		desbloqueada = true;
		// Unlocking also counts as being in the foreground, so time spent outside before unlocking
		// is not measured again.
		fuera = false;
	}

	/**
	 * Si el tiempo fuera cumple el plazo, la sesión ya no está identificada. Un
	 * tiempo fuera negativo también cuenta como cumplido: el reloj ha ido hacia
	 * atrás y no hay forma de saber cuánto tiempo se ha estado fuera.
	 */
	private static void revisarPlazo(Context contexto) {
		if (!fuera) {
			return;
		}

		// elapsedRealtime normally only goes forward, but the negative case is handled anyway.
		// With a 5-minute timeout, 299999 ms does not lock and 300000 ms does.
		long tiempoFuera = SystemClock.elapsedRealtime() - fueraDesde;
		// With the allowed values the largest product is 15 × 60000 = 900000.
		if (tiempoFuera < 0L || tiempoFuera >= minutos(contexto) * 60_000L) {
			desbloqueada = false;
		}
	}

	/** Un plazo que no sea uno de los ofrecidos vuelve al predeterminado. */
	static int plazoValido(int minutos) {
		switch (minutos) {
			case PLAZO_CORTO:
			case PLAZO_MEDIO:
			case PLAZO_LARGO:
				return minutos;
			default:
				return PLAZO_CORTO;
		}
	}

	/** @param mensaje {@code null} si el usuario cerró el diálogo sin más o no se pudo mostrar. */
	interface Fallo {
		void fallo(CharSequence mensaje);
	}

	/** Como el otro {@code pedir}, pero sin el mensaje del fallo. */
	static void pedir(
		FragmentActivity actividad,
		Runnable siExito,
		Runnable siFallo) {
		pedir(actividad, siExito, mensaje -> siFallo.run());
	}

	/** Pide PIN, huella o similar. {@code siFallo} recibe un mensaje útil o {@code null} si lo cerró solo. */
	static void pedir(
		FragmentActivity actividad,
		Runnable siExito,
		Fallo siFallo) {
		// The device lock is checked again here and not only in activar, because the user may have
		// removed it from the phone after the lock was turned on.
		if (!dispositivoTieneBloqueo(actividad)) {
			siFallo.fallo(actividad.getString(R.string.bloqueo_sin_bloqueo_telefono));
			return;
		}

		// El diálogo no se puede mostrar si la pantalla se está cerrando o la
		// app ya ha guardado su estado.
		if (actividad.isFinishing() ||
			actividad.getSupportFragmentManager().isStateSaved()) {
			Log.w(ETIQUETA, "bloqueo: no se puede enseñar el diálogo ahora (pantalla cerrándose o en segundo plano)");
			siFallo.fallo(null);
			return;
		}

		BiometricPrompt.PromptInfo info;

		try {
			info = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(actividad.getString(R.string.bloqueo_prompt_titulo))
				.setSubtitle(actividad.getString(R.string.bloqueo_prompt_subtitulo))
				.setAllowedAuthenticators(autenticadores())
				.setConfirmationRequired(false)
				.build();
		} catch (IllegalArgumentException error) {
			// La combinación de autenticadores admitida depende de la versión
			// de Android.
			Log.e(ETIQUETA, "bloqueo: combinación de autenticación no admitida en API " + Build.VERSION.SDK_INT, error);
			siFallo.fallo(actividad.getString(R.string.bloqueo_error));
			return;
		}

		// The callback runs on the main thread, so siExito and siFallo are free to touch views.
		BiometricPrompt prompt = new BiometricPrompt(
			actividad,
			ContextCompat.getMainExecutor(actividad),
			new BiometricPrompt.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult resultado) {
					// The session is marked unlocked before siExito runs, so the success action
					// already sees an unlocked session.
					marcarDesbloqueada();
					siExito.run();
				}

				@Override
				public void onAuthenticationError(int codigo, CharSequence mensaje) {
					// These codes mean the dialog was closed or cancelled. They are reported as
					// null so that no error text is shown. Every other code passes its message on.
					boolean cerrado = codigo == BiometricPrompt.ERROR_USER_CANCELED ||
						codigo == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
						codigo == BiometricPrompt.ERROR_CANCELED;

					siFallo.fallo(cerrado ? null : mensaje);
				}
			});

		prompt.authenticate(info);
	}

	/** En Android 9 y 10 la credencial del dispositivo solo se combina con la biometría débil. */
	static int autenticadores() {
		// This is the same combination that PromptInfo.Builder checks; an unsupported one ends in
		// the IllegalArgumentException that pedir catches.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.P ||
			Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ?
			BIOMETRIC_WEAK | DEVICE_CREDENTIAL :
			BIOMETRIC_STRONG | DEVICE_CREDENTIAL;
	}

	private static SharedPreferences prefs(Context contexto) {
		return contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
