package com.bratalor.svchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Pantalla del candado: solo se cierra cuando el usuario se identifica.
 */
public class BloqueoActivity extends AppCompatActivity {
	private Button desbloquear;
	private Button seguridad;
	private TextView motivo;

	/** Si hay un diálogo pidiendo la identidad: que un toque doble no apile dos. */
	private boolean pidiendo;

	/**
	 * El mensaje del último fallo del diálogo, o null si se cerró sin más; se
	 * vuelve a pintar con {@code onResume}.
	 */
	private CharSequence ultimoError;

	/** Si se salió con el Atrás del sistema: al volver se pide de nuevo. */
	private boolean pedirAlVolver;

	@Override
	protected void onCreate(Bundle estadoGuardado) {
		// This is called before super.onCreate and setContentView, so the window is already
		// protected when it first shows.
		Pantalla.proteger(getWindow());
		super.onCreate(estadoGuardado);
		setContentView(R.layout.bloqueo);

		motivo = findViewById(R.id.bloqueo_motivo);
		desbloquear = findViewById(R.id.desbloquear);
		seguridad = findViewById(R.id.bloqueo_seguridad);

		desbloquear.setOnClickListener(v -> pedir());
		seguridad.setOnClickListener(v -> Permisos.abrir(this, new Intent(Settings.ACTION_SECURITY_SETTINGS)));

		getOnBackPressedDispatcher().addCallback(
			this,
			new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// El Atrás no cierra el candado: lleva la tarea al fondo
					// y, al volver, se pide otra vez.
					pedirAlVolver = true;
					moveTaskToBack(true);
				}
			});

		// After the activity is recreated, for example on rotation, the prompt is not opened again
		// by itself, so two dialogs cannot stack.
		if (estadoGuardado == null) {
			// La primera vez se pide nada más mostrarse la pantalla.
			desbloquear.post(this::pedir);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (pedirAlVolver) {
			pedirAlVolver = false;
			// post defers the prompt until the view is attached again after the activity comes
			// back from the background.
			desbloquear.post(this::pedir);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		pintar();
	}

	private void pedir() {
		// The flag is cleared in both callbacks. A cancellation that never reached either one
		// would leave the button disabled.
		if (pidiendo || isFinishing()) {
			return;
		}

		if (!Bloqueo.dispositivoTieneBloqueo(this)) {
			// Sin bloqueo del teléfono no hay diálogo que superar: se enseña
			// el aviso.
			pintar();
			return;
		}

		pidiendo = true;
		ultimoError = null;
		pintar();

		Bloqueo.pedir(
			this,
			() -> {
				pidiendo = false;
				// Bloqueo.pedir has already marked the session unlocked before calling this, so
				// this call repeats it.
				Bloqueo.marcarDesbloqueada();
				setResult(Activity.RESULT_OK);
				finish();
			},
			error -> {
				pidiendo = false;
				ultimoError = error;
				pintar();
			});
	}

	private void pintar() {
		boolean tiene = Bloqueo.dispositivoTieneBloqueo(this);
		// Without a phone lock, the notice about it takes the place of any earlier failure
		// message.
		CharSequence mensaje = tiene ? ultimoError : getString(R.string.bloqueo_sin_bloqueo_telefono);

		motivo.setText(mensaje);
		motivo.setVisibility(mensaje == null ? View.GONE : View.VISIBLE);
		seguridad.setVisibility(tiene ? View.GONE : View.VISIBLE);

		boolean habilitado = tiene && !pidiendo;
		desbloquear.setEnabled(habilitado);
		// The half transparency repeats the disabled state visually while a dialog is open or
		// there is no phone lock.
		desbloquear.setAlpha(habilitado ? 1f : 0.5f);
	}
}
