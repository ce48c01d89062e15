/*
 * Hosts the Capacitor web view and turns intents from notifications, the call screen and view
 * links into a Destino, which is a URL plus an optional call id that gets loaded into that view.
 * With the app lock on, the destination is parked in pendiente and the web view is hidden.
 * onResume then launches BloqueoActivity once, guarded by esperandoDesbloqueo, and either the
 * result callback or the next resume loads the parked destination. Window security, cookie policy,
 * notification channels and a screen-capture listener held from onStart to onStop are set up
 * around this flow.
 */
package com.bratalor.svchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

/**
 * La pantalla principal sobre Capacitor. Abre las conversaciones y llamadas que piden los avisos y los enlaces
 * admitidos; con el bloqueo de la app activo tapa la vista y guarda el destino hasta superar el PIN.
 */
public class MainActivity extends BridgeActivity {

    /** Lo que se carga y, si es una llamada a contestar, su id. */
    private static final class Destino {
        final String url;
        final String llamada;

        Destino(String url, String llamada) {
            this.url = url;
            this.llamada = llamada;
        }
    }

    /** El destino que espera a que se supere el PIN. */
    private Destino pendiente;
    /** La pantalla del PIN ya está abierta. */
    private boolean esperandoDesbloqueo;

    /** El aviso de capturas (Android 14+), registrado mientras la actividad está visible. */
    private Object capturas;

    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * AndroidX result API requires.
     */
    private final ActivityResultLauncher<Intent> desbloqueo = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        r -> alVolverDelBloqueo(r.getResultCode()));

    @Override
    public void onCreate(Bundle estado) {
        Pantalla.proteger(getWindow());
        // Plugins are registered before super.onCreate, because that call builds the bridge that
        // loads them. That call also hands the launch intent to onNewIntent, so a cold start from a
        // notice or a link reaches aDestino as well.
        registerPlugin(SvchatPlugin.class);
        super.onCreate(estado);
        WebView web = getBridge().getWebView();
        // The clients are set after super.onCreate, since the bridge and its web view only exist
        // from then on.
        getBridge().setWebViewClient(new ClienteWeb(getBridge()));
        web.setWebChromeClient(new ClienteChrome(getBridge()));
        web.getSettings().setGeolocationEnabled(false);
        // Lets media start as soon as a page loads it, without a tap.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Cookies propias sí, de terceros no.
        CookieManager cuquis = CookieManager.getInstance();
        cuquis.setAcceptCookie(true);
        cuquis.setAcceptThirdPartyCookies(web, false);
        Avisos.crearCanales(this);
        // Solo en el primer arranque, no al recrearse.
        if (estado == null && Permisos.hayQueMostrar(this))
            startActivity(new Intent(this, PrimeraAperturaActivity.class));
    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        if (it == null || getBridge() == null) return;
        Destino d = aDestino(it);
        if (d == null) return;
        setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));   // el mismo intent no se vuelve a procesar
        // While locked only the latest destination is kept; an earlier pending one is overwritten.
        if (bloqueado()) pendiente = d;
        else ir(d);
    }

    /** El destino que pide el intent, o null si no pide ninguno admitido. Una llamada solo se contesta si sigue siendo la vigente; si no, se abre su conversación. */
    private Destino aDestino(Intent it) {
        String accion = it.getAction();
        if (Avisos.ACCION_CONTESTAR.equals(accion)) {
            String conv = it.getStringExtra(Avisos.EXTRA_CONV);
            String llamada = it.getStringExtra(Avisos.EXTRA_LLAMADA);
            // The current id is read before the call notice is cancelled, so the check below uses
            // the state that held when the intent arrived.
            String vigente = Avisos.llamadaVigente(this);
            Avisos.cancelarLlamada(this);
            // Example: llamada equals vigente and both ids are UUIDs, so the answer URL is built. If
            // the call has since ended, the same intent only opens the conversation.
            if (Rutas.esUuid(llamada) && llamada.equalsIgnoreCase(vigente) && Rutas.esUuid(conv))
                return new Destino(Rutas.contestar(conv, llamada), llamada);
            // conUrl returns null when Rutas.conversacion does, so an invalid conversation id
            // yields no destination at all.
            return conUrl(Rutas.conversacion(conv));
        }
        if (Avisos.ACCION_ABRIR.equals(accion)) {
            String conv = it.getStringExtra(Avisos.EXTRA_CONV);
            Avisos.cancelarMensaje(this, conv);
            return conUrl(Rutas.conversacion(conv));
        }
        if (Intent.ACTION_VIEW.equals(accion)) {
            Uri destino = it.getData();
            // Links failing Rutas.enlaceAdmitido fall through to null and the intent is ignored.
            if (Rutas.enlaceAdmitido(destino)) return new Destino(destino.toString(), null);
        }
        return null;
    }

    private static Destino conUrl(String url) {
        if (url == null) return null;
        return new Destino(url, null);
    }

    /** Carga el destino; si es una llamada, se avisa al plugin antes de cargar. */
    private void ir(Destino d) {
        if (d.llamada != null) SvchatPlugin.contestacionPedida(d.llamada);
        getBridge().getWebView().loadUrl(d.url);
    }

    private boolean bloqueado() {
        // An open PIN screen also counts as locked, so intents arriving meanwhile are parked
        // instead of loaded behind it.
        return esperandoDesbloqueo || (Bloqueo.activo(this) && Bloqueo.debeBloquear(this));
    }

    private void tapar(boolean tapada) {
        WebView web = (getBridge() != null) ? getBridge().getWebView() : null;
        // INVISIBLE rather than GONE keeps the view's layout while its content is covered.
        if (web != null) web.setVisibility(tapada ? View.INVISIBLE : View.VISIBLE);
    }

    private void alVolverDelBloqueo(int resultado) {
        esperandoDesbloqueo = false;
        // A successful PIN still rechecks the lock condition; if it still asks to lock, the view
        // stays covered and pendiente is kept for the next resume.
        if (resultado == RESULT_OK && !(Bloqueo.activo(this) && Bloqueo.debeBloquear(this))) {
            tapar(false);
            Destino d = pendiente;
            pendiente = null;
            if (d != null) ir(d);
            return;
        }
        tapar(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covering in onStart hides the content from the first visible frame, before onResume
        // launches the PIN screen.
        if (bloqueado()) tapar(true);
        if (Build.VERSION.SDK_INT >= 34) {
            // The callback is stored in an Object field, which keeps an API 34 type out of the
            // field; the cast back happens only under the same SDK check in onStop.
            Activity.ScreenCaptureCallback cb = SvchatPlugin::captura;
            registerScreenCaptureCallback(getMainExecutor(), cb);
            capturas = cb;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (esperandoDesbloqueo) return;  // la pantalla del PIN ya está abierta
        if (Bloqueo.activo(this) && Bloqueo.debeBloquear(this)) {
            tapar(true);
            esperandoDesbloqueo = true;
            // The flag is set before launching, so the resume that follows the PIN screen does not
            // launch it again.
            desbloqueo.launch(new Intent(this, BloqueoActivity.class));
        } else {
            tapar(false);
            // pendiente is taken and cleared so each destination loads once.
            Destino d = pendiente;
            pendiente = null;
            if (d != null) ir(d);
        }
    }

    @Override
    public void onStop() {
        // The null check skips unregistering when onStart registered nothing.
        if (Build.VERSION.SDK_INT >= 34 && capturas != null) {
            unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) capturas);
            capturas = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Audio.restaurar(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // flush writes in-memory cookies to storage whenever the activity leaves the foreground,
        // so they survive if the process is then killed.
        CookieManager.getInstance().flush();
        // Desde aquí corre el plazo del bloqueo de la app.
        Bloqueo.marcarSegundoPlano(this);
    }
}
