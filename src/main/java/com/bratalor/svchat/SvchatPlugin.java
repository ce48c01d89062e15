package com.bratalor.svchat;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

/**
 * Plugin de Capacitor que expone a la web las funciones nativas del chat.
 */
@CapacitorPlugin(name = "SVChat")
public class SvchatPlugin extends Plugin {
    // Última instancia cargada, para emitir eventos desde código estático;
    // referencia débil para no retener el plugin.
    private static WeakReference<SvchatPlugin> vivo = new WeakReference<>(null);

    @Override
    public void load() {
        // Each load replaces the previous instance, so events go only to the most recently loaded
        // plugin.
        vivo = new WeakReference<>(this);
    }

    /**
     * Token de FCM. "disponible" indica si Firebase está configurado.
     */
    @PluginMethod
    public void tokenFcm(PluginCall call) {
        JSObject respuesta = new JSObject();
        if (!Fcm.disponible(getContext())) {
            respuesta.put("disponible", false);
            call.resolve(respuesta);
            return;
        }
        respuesta.put("disponible", true);
        try {
            // The call resolves later, in the listener, with "disponible" already set to true.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tarea -> {
                // A failed task, a null token and an empty token all give "sin_token" with no
                // "token" key.
                if (tarea.isSuccessful() && tarea.getResult() != null && !tarea.getResult().isEmpty()) {
                    respuesta.put("token", tarea.getResult());
                } else {
                    respuesta.put("error", "sin_token");
                }
                call.resolve(respuesta);
            });
        } catch (RuntimeException e) {
            // If the token request cannot even start, the call still resolves with "disponible"
            // true and "sin_token", so the web never waits forever.
            respuesta.put("error", "sin_token");
            call.resolve(respuesta);
        }
    }

    /**
     * Estado de los permisos que necesitan las llamadas.
     */
    @PluginMethod
    public void permisos(PluginCall call) {
        JSObject r = new JSObject();
        r.put("notificaciones", Permisos.notificaciones(getContext()));
        r.put("pantallaCompleta", Permisos.pantallaCompleta(getContext()));
        r.put("bateria", Permisos.bateria(getContext()));
        r.put("firebase", Fcm.disponible(getContext()));
        call.resolve(r);
    }

    private static String llamadaContestada;
    private static long contestadaHasta;

    /** Tiempo durante el que vale una contestación pedida. */
    private static final long CONTESTACION_MS = 60_000L;

    static synchronized void contestacionPedida(String llamada) {
        // Each new request overwrites the previous one. Only one answered call is kept, valid for
        // 60 s from now.
        llamadaContestada = llamada.toLowerCase();
        contestadaHasta = SystemClock.elapsedRealtime() + CONTESTACION_MS;
    }

    private static synchronized String tomarContestacion() {
        String llamada = llamadaContestada;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. For
        // example, a request at 1,000 ms is still valid until just before 61,000 ms.
        boolean vigente = llamada != null && SystemClock.elapsedRealtime() < contestadaHasta;
        // The value is cleared even when it has expired, so a second read always returns nothing.
        llamadaContestada = null;
        return vigente ? llamada : null;
    }

    /**
     * Conmuta la salida de audio entre altavoz y auricular.
     */
    @PluginMethod
    public void altavoz(PluginCall call) {
        // A missing "activo" means earpiece. Boolean.TRUE.equals also turns null into false.
        Boolean activo = call.getBoolean("activo", false);
        JSObject respuesta = new JSObject();
        respuesta.put("activo", Audio.salida(getContext(), Boolean.TRUE.equals(activo)));
        call.resolve(respuesta);
    }

    /** Restaura la configuración de audio. */
    @PluginMethod
    public void restaurarAudio(PluginCall call) {
        Audio.restaurar(getContext());
        call.resolve();
    }

    /**
     * Entrega una sola vez la llamada contestada, si sigue vigente.
     */
    @PluginMethod
    public void contestacion(PluginCall call) {
        JSObject respuesta = new JSObject();
        String llamada = tomarContestacion();
        if (llamada != null) {
            respuesta.put("llamada", llamada);
        }
        call.resolve(respuesta);
    }

    /** Abre el asistente de permisos. */
    @PluginMethod
    public void abrirPermisos(PluginCall call) {
        getActivity().startActivity(new Intent(getContext(), PrimeraAperturaActivity.class));
        call.resolve();
    }

    /** Abre los ajustes de la app. */
    @PluginMethod
    public void ajustesApp(PluginCall call) {
        getActivity().startActivity(new Intent(getContext(), AjustesActivity.class));
        call.resolve();
    }

    /**
     * Número de mensajes sin leer para el icono.
     */
    @PluginMethod
    public void contador(PluginCall call) {
        Integer n = call.getInt("n");
        // Zero is accepted. Only a missing value or a negative one is rejected.
        if (n == null || n < 0) {
            call.reject("contador: n tiene que ser un entero >= 0");
            return;
        }
        Avisos.contador(getContext(), n);
        call.resolve();
    }

    /**
     * Avisa a la web de un token de FCM nuevo.
     */
    static void tokenNuevo(String token) {
        JSObject datos = new JSObject();
        datos.put("token", token);
        emitir("tokenFcm", datos);
    }

    /**
     * Avisa a la web de una captura de pantalla.
     */
    static void captura() {
        emitir("captura", new JSObject());
    }

    private static void emitir(String evento, JSObject datos) {
        // If the weak reference has been cleared or load never ran, the event is dropped without
        // an error.
        SvchatPlugin plugin = vivo.get();
        if (plugin == null) {
            // No hay plugin cargado que escuche.
            return;
        }
        // Listeners are always notified on the main thread, whatever thread emitted the event, for
        // example the rejection thread or the messaging service.
        new Handler(Looper.getMainLooper()).post(() -> plugin.notifyListeners(evento, datos));
    }
}
