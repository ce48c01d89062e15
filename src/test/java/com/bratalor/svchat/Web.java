package com.bratalor.svchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Hace de la página del chat: arranca la app, mira qué cargó y llama al plugin por el puente de Capacitor. */
final class Web {
    private Web() {}

    private static int llamadas;

    static ActivityController<MainActivity> abrir(Intent intento) {
        Dispositivo.conWebView();
        return Robolectric.buildActivity(MainActivity.class, intento).setup();
    }

    static String cargada(MainActivity main) {
        return shadowOf(main.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Llama a un método del plugin como la página, por la interfaz androidBridge, y devuelve la respuesta. */
    static JSONObject llamar(MainActivity main, String metodo, String opciones) throws Exception {
        return respuesta(main, enviar(main, metodo, opciones));
    }

    /** Se apunta a un evento del plugin; la respuesta llega con {@link #respuesta} cuando salte. */
    static String escuchar(MainActivity main, String evento) throws Exception {
        return enviar(main, "addListener", new JSONObject().put("eventName", evento).toString());
    }

    private static String enviar(MainActivity main, String metodo, String opciones) throws Exception {
        String id = "llamada-" + (++llamadas);
        MessageHandler puente = (MessageHandler) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        puente.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "SVChat")
            .put("methodName", metodo).put("options", new JSONObject(opciones)).toString());
        return id;
    }

    /** Espera a que el puente devuelva a la página la respuesta de esa llamada. */
    static JSONObject respuesta(MainActivity main, String id) throws Exception {
        WebView web = main.getBridge().getWebView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("la web no recibió respuesta a " + id);
    }
}
