package com.bratalor.svchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Ajustes del bloqueo de la app: el interruptor, el plazo y el aviso cuando el teléfono no tiene
 * bloqueo de pantalla. Los cambios se aplican al tocarlos, sin botón de guardar.
 */
public class AjustesActivity extends AppCompatActivity {

    private SwitchCompat interruptor;
    private RadioGroup plazos;
    private View avisoSinBloqueo;
    /** Se espera la confirmación del bloqueo del teléfono; mientras tanto el interruptor se traba. */
    private boolean pidiendo;
    /** Se está pintando desde adentro: los oyentes no deben reaccionar. */
    private boolean pintando;

    @Override
    protected void onCreate(Bundle b) {
        // Protection is applied to the window before super.onCreate, so it holds from the first
        // frame.
        Pantalla.proteger(getWindow());
        super.onCreate(b);
        setContentView(R.layout.ajustes);

        interruptor = findViewById(R.id.ajustes_interruptor);
        plazos = findViewById(R.id.ajustes_plazos);
        avisoSinBloqueo = findViewById(R.id.ajustes_sin_bloqueo);

        interruptor.setOnCheckedChangeListener(this::alTocarInterruptor);

        // The radio group fires while pintar checks a button; pintando keeps that from being saved
        // as a user choice.
        plazos.setOnCheckedChangeListener((grupo, id) -> {
            if (pintando) return;
            // El plazo se guarda al tocarlo, solo si el bloqueo está activo.
            if (Bloqueo.activo(this)) Bloqueo.cambiarMinutos(this, minutosDe(id));
            pintar();
        });

        // Abre los ajustes de seguridad del sistema.
        findViewById(R.id.ajustes_abrir_seguridad).setOnClickListener(v ->
                Permisos.abrir(this, new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)));

        findViewById(R.id.ajustes_listo).setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A pass through the lock when this screen starts, so the settings sit behind it.
        Bloqueo.debeBloquear(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pintar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // La app también puede irse a segundo plano desde aquí: corre el plazo del bloqueo.
        Bloqueo.marcarSegundoPlano(this);
    }

    /**
     * pintar runs first to put the switch back to the stored state; it changes only once encender,
     * apagar or the unlock result lands.
     */
    private void alTocarInterruptor(CompoundButton b, boolean prender) {
        if (pintando) return;
        pintar();
        // While an unlock is pending, more taps are ignored so a second request is not opened.
        if (pidiendo) return;
        if (prender) encender();
        else apagar();
    }

    private void encender() {
        // Sin bloqueo en el teléfono no se puede activar.
        if (!Bloqueo.dispositivoTieneBloqueo(this)) { pintar(); return; }
        // The chosen time is read from the radio group, which pintar keeps in step with the stored
        // minutes.
        Bloqueo.activar(this, minutosDe(plazos.getCheckedRadioButtonId()));
        pintar();
    }

    /** Apagar pide antes el desbloqueo del teléfono. */
    private void apagar() {
        // Already off: there is nothing to confirm, so only the switch is redrawn.
        if (!Bloqueo.activo(this)) { pintar(); return; }
        // pidiendo locks the switch and the time buttons until one of the two callbacks clears it.
        pidiendo = true;
        pintar();
        Bloqueo.pedir(this,
                () -> { pidiendo = false; Bloqueo.desactivar(this); pintar(); },
                motivo -> {
                    pidiendo = false;
                    pintar();
                    if (motivo != null) Toast.makeText(this, motivo, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Every change to the views happens with pintando set, and finally clears it even if a view
     * throws.
     */
    private void pintar() {
        pintando = true;
        try {
            boolean activo = Bloqueo.activo(this);
            boolean hayBloqueo = Bloqueo.dispositivoTieneBloqueo(this);

            interruptor.setChecked(activo);
            // With no screen lock on the phone the switch stays disabled.
            interruptor.setEnabled(hayBloqueo && !pidiendo);
            avisoSinBloqueo.setVisibility(hayBloqueo ? View.GONE : View.VISIBLE);

            plazos.check(idDe(Bloqueo.minutos(this)));
            for (var i = 0; i < plazos.getChildCount(); i++)
                plazos.getChildAt(i).setEnabled(activo && !pidiendo);
            // El título del plazo se atenúa mientras el bloqueo está apagado.
            findViewById(R.id.ajustes_plazo_titulo).setAlpha(activo ? 1f : .5f);
        } finally {
            pintando = false;
        }
    }

    /**
     * Any unknown id, the 1 minute button included, falls back to 1 minute.
     */
    private static int minutosDe(int idBoton) {
        if (idBoton == R.id.ajustes_plazo_5) return Bloqueo.PLAZO_MEDIO;
        if (idBoton == R.id.ajustes_plazo_15) return Bloqueo.PLAZO_LARGO;
        return Bloqueo.PLAZO_CORTO;
    }

    /**
     * Any stored value other than 5 or 15 shows as 1 minute, the same default as minutosDe.
     */
    private static int idDe(int minutos) {
        if (minutos == Bloqueo.PLAZO_MEDIO) return R.id.ajustes_plazo_5;
        if (minutos == Bloqueo.PLAZO_LARGO) return R.id.ajustes_plazo_15;
        return R.id.ajustes_plazo_1;
    }
}
