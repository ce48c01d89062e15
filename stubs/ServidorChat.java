/*
 * Stand-in for the chat server, which is not part of this repo and can't be had here. It serves only
 * the endpoint the app calls, POST /svchat-api/llamadas/{id}/rechazar, over https on this machine:
 * it records every request it gets and answers 200 only to one that carries a session cookie
 * (401 without one, 405 for another method, 404 for another path). The tests start it.
 */
package com.bratalor.svchat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class ServidorChat implements AutoCloseable {

    /** Lo que llegó al servidor y lo que contestó. */
    public static final class Pedido {
        public final String metodo, ruta, cookie, origen, cuerpo;
        public final int respuesta;

        Pedido(String metodo, String ruta, String cookie, String origen, String cuerpo, int respuesta) {
            this.metodo = metodo;
            this.ruta = ruta;
            this.cookie = cookie;
            this.origen = origen;
            this.cuerpo = cuerpo;
            this.respuesta = respuesta;
        }
    }

    private final HttpsServer servidor;
    private final BlockingQueue<Pedido> recibidos = new LinkedBlockingQueue<>();

    public ServidorChat(int puerto, SSLContext tls) throws IOException {
        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String metodo = intercambio.getRequestMethod();
        String ruta = intercambio.getRequestURI().getPath();
        String cookie = intercambio.getRequestHeaders().getFirst("Cookie");
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int respuesta = !ruta.matches("/svchat-api/llamadas/[^/]+/rechazar") ? 404
            : !"POST".equals(metodo) ? 405
            : cookie == null || cookie.isBlank() ? 401
            : 200;
        recibidos.add(new Pedido(metodo, ruta, cookie, intercambio.getRequestHeaders().getFirst("Origin"), cuerpo, respuesta));
        intercambio.sendResponseHeaders(respuesta, -1);
        intercambio.close();
    }

    /** El siguiente pedido que llegue, o null si no llega ninguno en ese plazo. */
    public Pedido esperar(long ms) throws InterruptedException {
        return recibidos.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
