/*
 * Rejects a call on the chat server. `enviar` checks the id with `Rutas.esUuid` and reads the
 * WebView session cookie. Only when both succeed does it post an empty JSON body to the call's
 * reject path, on its own thread. `alTerminar` runs exactly once in every path: on the caller's
 * thread when it returns early, or on the worker thread after the request. Send failures and
 * non-200 codes are only logged.
 */
package com.bratalor.svchat;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Rechaza una llamada en el servidor del chat usando la cookie de
 * sesión del WebView.
 */
final class Rechazo {
    private static final String ETIQUETA = "SVChat";
    /**
     * Applied to both connect and read, so one attempt can wait up to about 10 seconds.
     */
    private static final int PLAZO_MS = 5000;

    private Rechazo() {
    }

    /**
     * Manda el rechazo en un hilo aparte y, al acabar, ejecuta alTerminar.
     */
    static void enviar(String llamada, Runnable alTerminar) {
        if (!Rutas.esUuid(llamada)) {
            terminar(alTerminar);
            return;
        }
        String cookie = null;
        try {
            cookie = CookieManager.getInstance().getCookie("https://chat-web.example");
        } catch (RuntimeException e) {
            // Sin WebView disponible: se sigue como si no hubiera cookie.
        }
        if (cookie == null || cookie.isEmpty()) {
            // Sin cookie de sesión no se puede rechazar en el servidor.
            Log.w(ETIQUETA, "rechazo no enviado: la app no tiene sesion");
            terminar(alTerminar);
            return;
        }
        // The lambda needs an effectively final copy, because `cookie` is reassigned inside the
        // try.
        String cookieFija = cookie;
        new Thread(() -> {
            try {
                mandar(llamada.toLowerCase(), cookieFija);
            } finally {
                // Inside `finally`, so the callback still runs if `mandar` throws something it
                // does not catch.
                terminar(alTerminar);
            }
        }, "svchat-rechazo").start();
    }

    private static void mandar(String llamada, String cookie) {
        HttpURLConnection conexion = null;
        try {
            URL url = new URL("https://chat-web.example/svchat-api/llamadas/" + llamada + "/rechazar");
            conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("POST");
            conexion.setConnectTimeout(PLAZO_MS);
            conexion.setReadTimeout(PLAZO_MS);
            // With redirects off, a 3xx reply is not followed; it is logged as a non-200 code.
            conexion.setInstanceFollowRedirects(false);
            conexion.setUseCaches(false);
            conexion.setRequestProperty("Origin", "https://chat-web.example");
            conexion.setRequestProperty("Cookie", cookie);
            conexion.setRequestProperty("Content-Type", "application/json");
            conexion.setDoOutput(true);
            byte[] cuerpo = "{}".getBytes(StandardCharsets.UTF_8);
            // Declares the two-byte length up front, so the body streams without buffering.
            conexion.setFixedLengthStreamingMode(cuerpo.length);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(cuerpo);
            }
            int codigo = conexion.getResponseCode();
            if (codigo != 200) {
                Log.i(ETIQUETA, "rechazo: el chat respondio " + codigo);
            }
        } catch (Exception e) {
            // Un fallo al enviar solo se registra.
            Log.w(ETIQUETA, "rechazo no enviado: " + e.getClass().getSimpleName());
        } finally {
            // The connection is only null if building the URL or opening it failed.
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }

    private static void terminar(Runnable alTerminar) {
        if (alTerminar != null) {
            alTerminar.run();
        }
    }
}
