/*
 * Shows an incoming-call screen over the lock screen. It is driven by intent extras that leer
 * reads into the call id and conversation, and leer also arms a self-close timer on the
 * main-thread Handler reloj. Answering silences the ring, then goes through the system keyguard
 * and the app PIN before handing conv and llamada to MainActivity with a CONTESTAR action. The
 * static weak reference viva lets other code close the visible instance through cerrarSiEs, and
 * the contestando flag blocks both double taps and closing from outside while an answer is in
 * progress.
 */
package com.bratalor.svchat;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Pantalla de llamada entrante, visible también con el teléfono bloqueado. Contestar abre la llamada en el chat
 * tras desbloquear el teléfono y, si lo hay, el PIN de la app; rechazar cuelga sin abrir el chat. Se cierra sola
 * al cumplirse el plazo del timbre.
 */
public class LlamadaEntranteActivity extends AppCompatActivity {

    /** La que está a la vista, para poder cerrarla desde fuera ({@link #cerrarSiEs}). Débil, para no retenerla. */
    private static WeakReference<LlamadaEntranteActivity> viva = new WeakReference<>(null);

    /** Cierra la pantalla si muestra esa llamada (o si falta alguno de los dos ids), salvo que ya se esté contestando. Corre en el hilo de la UI. */
    static void cerrarSiEs(final String llamada) {
        // Posting to the main looper means the read of viva and the finish always run on the UI
        // thread, even when the caller is a service or a background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            LlamadaEntranteActivity activity = viva.get();
            if (activity == null || activity.contestando || activity.isFinishing()) return;
            // Only a mismatch between two known ids keeps the screen open: showing call A and
            // asked to close B returns here, but a null on either side falls through and closes
            // it.
            if (activity.llamada != null && llamada != null && !activity.llamada.equalsIgnoreCase(llamada)) return;
            activity.finish();
        });
    }

    /**
     * reloj only ever holds the timeout finish posted in leer; clearing it in leer and onDestroy
     * keeps a stale timer from closing a newer call.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());
    private String conv;
    /** La llamada que muestra (null si el intent no trae un id válido). */
    private String llamada;
    /** Ya se contestó y el timbre está callado. */
    private boolean callada;
    /** Contestar ya en marcha: un segundo toque no hace nada. */
    private boolean contestando;

    @Override
    protected void onCreate(Bundle estado) {
        // The secure flag is set before super.onCreate and setContentView, so the first frame
        // drawn is already protected.
        Pantalla.proteger(getWindow());
        // Antes de Android 8.1 mostrarse sobre el bloqueo y encender la pantalla se pide con flags de la ventana.
        if (Build.VERSION.SDK_INT < 27) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        super.onCreate(estado);
        setContentView(R.layout.llamada_entrante);
        // Registering before leer lets cerrarSiEs reach this instance at once; a newer instance
        // simply replaces an older one.
        viva = new WeakReference<>(this);
        leer(getIntent());
        findViewById(R.id.contestar).setOnClickListener(v -> contestar());
        findViewById(R.id.rechazar).setOnClickListener(v -> rechazar());
    }

    /** Llega otro intent con la pantalla ya abierta: se vuelve a leer. */
    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        setIntent(it);
        leer(it);
    }

    /** Lee conversación, llamada y tipo del intent y rearma el cierre al plazo del timbre. */
    private void leer(Intent it) {
        conv = it.getStringExtra(Avisos.EXTRA_CONV);
        String id = it.getStringExtra(Avisos.EXTRA_LLAMADA);
        // Anything that is not a UUID becomes null, which makes sigueVigente treat the call as
        // current and makes cerrarSiEs close on any id.
        llamada = Rutas.esUuid(id) ? id : null;
        callada = false;
        // A missing extra counts as a video call.
        boolean video = it.getBooleanExtra(Avisos.EXTRA_VIDEO, true);
        ((TextView) findViewById(R.id.tipo)).setText(video ? R.string.llamada_video : R.string.llamada_voz);
        // hasta is an elapsedRealtime deadline. Example: hasta 100000 with now 90000 posts finish
        // after 10000 ms, while a past deadline gives max(0, negative) = 0 and finishes on the
        // next loop pass.
        long hasta = it.getLongExtra(Avisos.EXTRA_HASTA, SystemClock.elapsedRealtime() + Avisos.TIMBRE_MS);
        // leer also runs from onNewIntent, so the earlier call's deadline must be removed or it
        // would close the screen for the new one.
        reloj.removeCallbacksAndMessages(null);
        reloj.postDelayed(this::finish, Math.max(0, hasta - SystemClock.elapsedRealtime()));
    }

    /** Al volver delante se cierra si la llamada ya no suena o, tras contestar, si ya no es la vigente. */
    @Override
    protected void onResume() {
        super.onResume();
        // The keyguard and PIN screens pause and resume this activity while answering, and
        // finishing here would cut that flow short.
        if (contestando) return;
        // Before answering, the ring state decides. After answering, the ring is already silenced,
        // so the check switches to whether this id is still the current call.
        if (callada ? !sigueVigente() : !Avisos.llamadaSonando(this)) finish();
    }

    /** Sin id no se puede comprobar y se da por vigente. */
    private boolean sigueVigente() {
        // equalsIgnoreCase gives false when llamadaVigente returns null, so a known id with no
        // current call counts as not current.
        return llamada == null || llamada.equalsIgnoreCase(Avisos.llamadaVigente(this));
    }

    /** Calla el timbre y, si el teléfono está bloqueado, pide desbloquearlo antes de seguir. */
    private void contestar() {
        if (contestando) return;
        // The flag is set before any asynchronous step, so a second tap during the keyguard prompt
        // returns at the guard above; callada tells onResume the ring is off on purpose.
        contestando = true;
        callada = true;
        Avisos.callarLlamada(this);
        KeyguardManager kg = getSystemService(KeyguardManager.class);
        if (kg != null && kg.isKeyguardLocked()) {
            // runOnUiThread keeps the flag and the next steps on the UI thread. Only success
            // continues; cancel or error re-enable answering and leave the screen open.
            kg.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { runOnUiThread(LlamadaEntranteActivity.this::trasDesbloquearTelefono); }
                @Override public void onDismissCancelled() { runOnUiThread(() -> contestando = false); }   // se puede volver a intentar
                @Override public void onDismissError()     { runOnUiThread(() -> contestando = false); }
            });
            // The flow continues only from the success callback, not directly.
            return;
        }
        trasDesbloquearTelefono();
    }

    /** Con el teléfono ya desbloqueado: pide el PIN de la app si lo hay y abre el chat. Si no se supera, se cierra cuando la llamada ya no es la vigente. */
    private void trasDesbloquearTelefono() {
        // The ring timeout may have finished the activity while the keyguard was up; in that case
        // the chat is not opened.
        if (isFinishing()) return;
        if (!Bloqueo.activo(this)) { abrirChat(); return; }
        // abrirChat runs on success; the second lambda gets a reason that may be null.
        Bloqueo.pedir(this, this::abrirChat,
            motivo -> {
                contestando = false;
                if (motivo != null) Toast.makeText(this, motivo, Toast.LENGTH_LONG).show();
                // If the call is still current, the screen stays open and answer can be tapped
                // again, since contestando is false again.
                if (!isFinishing() && !sigueVigente()) finish();
            });
    }

    /** Abre la llamada en el chat y cierra esta pantalla. */
    private void abrirChat() {
        // NEW_TASK with SINGLE_TOP lets a running MainActivity take this in onNewIntent, where the
        // ids are checked again against the current call. A null llamada leads there to opening
        // the conversation only.
        Intent chat = new Intent(this, MainActivity.class)
            .setAction(Avisos.ACCION_CONTESTAR)
            .putExtra(Avisos.EXTRA_CONV, conv)
            .putExtra(Avisos.EXTRA_LLAMADA, llamada)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(chat);
        // Finishing right after startActivity removes the call screen from the back stack.
        finish();
    }

    /** Quita el aviso, envía el rechazo y se cierra. */
    private void rechazar() {
        Avisos.cancelarLlamada(this);
        Rechazo.enviar(llamada, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        reloj.removeCallbacksAndMessages(null);
        // viva is cleared only if it still points here, so a newer instance registered in its own
        // onCreate is not lost when an older one is destroyed later.
        if (viva.get() == this) viva = new WeakReference<>(null);
        super.onDestroy();
    }
}
