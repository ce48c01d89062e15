/*
 * Receives Firebase data messages and drops any without a valid conversation UUID in "c". An
 * invalid call id in "l" becomes null, and the type in "t" picks the matching Avisos call, while a
 * new messaging token is passed on to the plugin.
 */
package com.bratalor.svchat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe los mensajes de datos de Firebase: llamadas, fin de llamada y mensajes nuevos.
 */
public class Mensajeria extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoto) {
        Map<String, String> datos = remoto.getData();
        String tipo = datos.get("t");
        String conv = datos.get("c");
        if (!Rutas.esUuid(conv)) return;
        String llamada = datos.get("l");
        if (!Rutas.esUuid(llamada)) llamada = null;
        if ("llamada".equals(tipo)) {
            // Es de vídeo salvo que el modo diga "voz".
            String medio = datos.get("m");
            boolean video = !"voz".equals(medio);
            // getSentTime is the send time in ms, so a push that arrives late rings only for the
            // time left.
            long quedan = quedaDelTimbre(remoto.getSentTime());
            Avisos.mostrarLlamada(this, conv, llamada, video, quedan);
        } else if ("llamada_fin".equals(tipo)) {
            // An end-of-call message without a valid id is ignored.
            if (llamada != null) Avisos.terminarLlamada(this, llamada);
        } else if ("mensaje".equals(tipo)) {
            Avisos.mostrarMensaje(this, conv, Avisos.leerNumero(datos.get("n")));
        }
    }

    /** Lo que le queda al timbre de sus 45 s, contando desde el envío. Si la hora de envío falta o no cuadra, el timbre entero. */
    private static long quedaDelTimbre(long enviado) {
        long transcurrido = System.currentTimeMillis() - enviado;
        // Example: sent 10000 ms ago leaves 35000 ms. A send time of zero or below, one in the
        // future, or one more than 45 s ago all give the full 45000 ms.
        if (enviado <= 0 || transcurrido < 0 || transcurrido > Avisos.TIMBRE_MS) return Avisos.TIMBRE_MS;
        return Avisos.TIMBRE_MS - transcurrido;
    }

    @Override
    public void onNewToken(String token) {
        SvchatPlugin.tokenNuevo(token);
    }
}
