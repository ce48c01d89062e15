package com.bratalor.svchat;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Las direcciones del chat: el sitio, la parte que es de la app y las páginas que abren los avisos.
 */
final class Rutas {

    /** El sitio del chat: solo https y solo este host. */
    static final String HOST = "chat-web.example";
    /** La app vive bajo esta ruta del sitio. */
    static final String RAIZ = "/svchat";
    /** La dirección de arranque. */
    static final String INICIO = "https://" + HOST + RAIZ;

    private static final Pattern UUID =
        Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private Rutas() {}

    /** Si es un id del chat; null no lo es. */
    static boolean esUuid(String id) {
        return id != null && UUID.matcher(id).matches();
    }

    /** Una dirección https del sitio del chat, sea o no de la app. */
    static boolean esDelSitio(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost());
    }

    /** Una página del sitio bajo la ruta de la app ("/svchat-api" no lo es). */
    static boolean dentroDeLaApp(Uri uri) {
        if (!esDelSitio(uri)) return false;
        String ruta = uri.getPath();
        return ruta != null && (ruta.equals(RAIZ) || ruta.startsWith(RAIZ + "/"));
    }

    /** Un enlace de fuera que la app puede cargar. */
    static boolean enlaceAdmitido(Uri uri) {
        return dentroDeLaApp(uri);
    }

    /** La página de la conversación, o null si el id no vale. */
    static String conversacion(String conv) {
        return esUuid(conv) ? INICIO + "/c/" + conv.toLowerCase() : null;
    }

    /** La página que contesta esa llamada en esa conversación. */
    static String contestar(String conv, String llamada) {
        return conversacion(conv) + "?contestar=" + llamada.toLowerCase();
    }
}
