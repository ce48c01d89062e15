/*
 * Runs the first-run guide, which mirrors the three Permisos checks and takes the user through
 * them in a fixed order: notifications, full screen, then battery. Each resume repaints from live
 * checks, since every grant happens in another screen, and the main button always acts on the
 * first missing item. Closing for good records through Permisos.marcarVista that the guide was
 * seen and, if anything is still missing, starts the one-week postponement.
 */
package com.bratalor.svchat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Guía de la primera apertura: muestra el estado de cada permiso y lleva, uno a uno, a concederlos.
 */
public class PrimeraAperturaActivity extends AppCompatActivity {

    private ActivityResultLauncher<String> notificacionesPantalla;
    /** El diálogo del permiso de notificaciones solo se pide una vez; después se va a los ajustes. */
    private boolean preguntadoNotificaciones;

    @Override
    protected void onCreate(Bundle estado) {
        Pantalla.proteger(getWindow());
        super.onCreate(estado);
        setContentView(R.layout.primera_apertura);
        // Registered in onCreate, before the activity starts, as the result API requires. Whatever
        // the answer, the callback repaints and sets the flag, so a later tap goes to settings if
        // the dialog was refused.
        notificacionesPantalla = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            concedido -> { preguntadoNotificaciones = true; pintar(); });

        findViewById(R.id.siguiente).setOnClickListener(v -> siguiente());
        findViewById(R.id.ahora_no).setOnClickListener(v -> finish());

        // The extra note appears only on devices that Permisos.esXiaomi matches; the full-screen
        // step is hidden where it is never needed.
        findViewById(R.id.nota_xiaomi).setVisibility(Permisos.esXiaomi() ? View.VISIBLE : View.GONE);
        // Antes de Android 14 la pantalla completa no hay que pedirla.
        if (Build.VERSION.SDK_INT < 34)
            findViewById(R.id.paso_pantalla).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Grants made in system settings only show up when the guide returns to the front, hence
        // the repaint on every resume.
        pintar();
    }

    /** Pinta el estado de cada permiso y el texto del botón según el primero que falte. */
    private void pintar() {
        boolean notificaciones = Permisos.notificaciones(this);
        boolean pantalla = Permisos.pantallaCompleta(this);
        boolean bateria = Permisos.bateria(this);

        estado(R.id.estado_notificaciones, notificaciones);
        estado(R.id.estado_pantalla, pantalla);
        estado(R.id.estado_bateria, bateria);

        Button siguiente = findViewById(R.id.siguiente);
        if (!notificaciones) siguiente.setText(R.string.permitir_notificaciones);
        else if (!pantalla)  siguiente.setText(R.string.permitir_pantalla);
        else if (!bateria)   siguiente.setText(R.string.permitir_bateria);
        else                 siguiente.setText(R.string.listo);

        // "Not now" disappears once everything is granted, leaving only the finish button.
        findViewById(R.id.ahora_no).setVisibility(notificaciones && pantalla && bateria ? View.GONE : View.VISIBLE);
    }

    private void estado(int idTexto, boolean hecho) {
        TextView t = findViewById(idTexto);
        t.setText(hecho ? R.string.hecho : R.string.pendiente);
        t.setTextColor(getColor(hecho ? R.color.hecho : R.color.pendiente));
    }

    /** Pide el primer permiso que falte; con todos concedidos, cierra. */
    private void siguiente() {
        if (!Permisos.notificaciones(this)) {
            // The system dialog is used only on SDK 33+, once, and only while the runtime grant is
            // missing. If the grant exists but notifications are off, or the dialog was already
            // shown, the app's notification settings open instead.
            if (Build.VERSION.SDK_INT >= 33 && !preguntadoNotificaciones &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                notificacionesPantalla.launch(Manifest.permission.POST_NOTIFICATIONS);
            else
                Permisos.abrir(this, Permisos.ajustesNotificaciones(this));
        } else if (!Permisos.pantallaCompleta(this)) {
            Permisos.abrir(this, Permisos.ajustesPantallaCompleta(this));
        } else if (!Permisos.bateria(this)) {
            Permisos.pedirBateria(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Al cerrarse de verdad: se da por vista y, si falta algún permiso, se pospone.
        if (isFinishing()) Permisos.marcarVista(this, !Permisos.todos(this));
        super.onDestroy();
    }
}
