package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Rechazar una llamada: quita la tarjeta y la pantalla y avisa al chat (stubs/ServidorChat) con la sesión de la web. */
@RunWith(RobolectricTestRunner.class)
public class RechazoTest {
    private static final String LLAMADA = DestinosTest.LLAMADA;
    private static SSLContext tls;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorChat chat;
    private LlamadaEntranteActivity pantalla;

    /** Un certificado para chat-web.example, hecho con keytool, del que el cliente se fía. */
    private static SSLContext certificado() throws Exception {
        File almacen = File.createTempFile("chat-web", ".p12");
        // Only the unique temp name is kept; the file is removed so keytool writes a new keystore
        // at that path.
        almacen.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "chat", "-keyalg", "RSA", "-dname", "CN=chat-web.example", "-ext", "SAN=dns:chat-web.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", almacen.getPath(), "-storepass", "secreto")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(almacen)) {
            claves.load(entrada, "secreto".toCharArray());
        }
        KeyManagerFactory propias = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        propias.init(claves, "secreto".toCharArray());
        TrustManagerFactory fiables = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key material for the server and as trust material for the
        // client, so its self-signed certificate for chat-web.example is accepted.
        fiables.init(claves);
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(propias.getKeyManagers(), fiables.getTrustManagers(), null);
        return contexto;
    }

    @Before
    public void llamadaEntranteYChatEnEstaMaquina() throws Exception {
        if (tls == null) tls = certificado();
        // New HttpsURLConnection instances use this context unless given their own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        chat = new ServidorChat(443, tls);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie("https://chat-web.example", "sesion=abc123");
        LlamadasTest.push(0, "t", "llamada", "c", DestinosTest.CONV, "l", LLAMADA);
        pantalla = LlamadasTest.pantallaDeLlamada();
    }

    @After
    public void apagarElChat() {
        // Stopping the server frees port 443 for the server the next test starts.
        chat.close();
    }

    private void rechazoRecibido() throws Exception {
        // The request is sent asynchronously, so this blocks for up to 10 s until it arrives.
        ServidorChat.Pedido pedido = chat.esperar(10_000);
        assertEquals("POST", pedido.metodo);
        assertEquals("/svchat-api/llamadas/" + LLAMADA + "/rechazar", pedido.ruta);
        assertTrue(pedido.cookie.contains("sesion=abc123"));
        assertEquals("https://chat-web.example", pedido.origen);
        assertEquals("{}", pedido.cuerpo);
        // The server answers 200 only for the rechazar path, with POST and a non-blank cookie;
        // otherwise it answers 404, 405 or 401.
        assertEquals(200, pedido.respuesta);
        assertNull(LlamadasTest.tarjetaDeLlamada());
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void rechazarDesdeLaNotificacion() throws Exception {
        Notification tarjeta = LlamadasTest.tarjetaDeLlamada();
        tarjeta.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        // Idling lets the main looper process what sending the decline intent queued, before the
        // request is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        rechazoRecibido();
    }

    @Test
    public void rechazarDesdeLaPantallaDeLaLlamada() throws Exception {
        pantalla.findViewById(R.id.rechazar).performClick();
        rechazoRecibido();
    }

    @Test
    public void sinSesionNoSeAvisaAlChat() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        pantalla.findViewById(R.id.rechazar).performClick();
        // With all cookies removed, no request should reach the server within 1 s.
        assertNull(chat.esperar(1_000));
        assertNull(LlamadasTest.tarjetaDeLlamada());
        assertTrue(pantalla.isFinishing());
    }
}
