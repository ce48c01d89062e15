/*
 * Tests ClienteWeb, the WebView client that decides navigation and shows a no-network page. pedido
 * fakes a WebResourceRequest in which only the URL and the main-frame flag change. SIN_RED is a
 * fixed load error. One test checks that site pages outside the app root go to an external browser
 * while app pages stay in the WebView. The other checks which address the no-network page offers
 * to return to, depending on whether the failing request is in the main frame and on the site.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** La navegación de la web: páginas del sitio fuera de la app y la página sin red. */
@RunWith(RobolectricTestRunner.class)
public class ClienteWebTest {

    /** Lo que pide la página al navegar. */
    static WebResourceRequest pedido(String url, boolean principal) {
        // The method, gesture, redirect and header getters are fixed, so only the URL and the
        // main-frame flag can change the client's decision.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static final WebResourceError SIN_RED = new WebResourceError() {
        @Override public int getErrorCode() { return -2; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void lasPaginasDelSitioFueraDeLaAppSeAbrenEnElNavegador() {
        MainActivity main = Web.abrir(null).get();
        shadowOf(main.getApplication()).clearNextStartedActivities();
        WebView web = main.getBridge().getWebView();
        ClienteWeb cliente = (ClienteWeb) shadowOf(web).getWebViewClient();

        // A true return stops the WebView from loading the page. The site root's /ayuda is on the
        // site's host but outside /svchat, so it goes out as ACTION_VIEW.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://chat-web.example/ayuda", true)));
        Intent navegador = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("https://chat-web.example/ayuda", navegador.getDataString());
        // The selector's data is only the https scheme, so the intent is resolved like any web
        // address rather than by this site's host.
        assertEquals("https://", navegador.getSelector().getDataString());

        // Addresses under /svchat return false and the WebView loads them itself, with no activity
        // started.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://chat-web.example/svchat/c/1", true)));
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void siFallaLaPaginaPrincipalSeMuestraLaPaginaSinRed() {
        MainActivity main = Web.abrir(null).get();
        WebView web = main.getBridge().getWebView();
        ClienteWeb cliente = (ClienteWeb) shadowOf(web).getWebViewClient();

        cliente.onReceivedError(web, pedido("https://chat-web.example/svchat/c/1", true), SIN_RED);
        // A main-frame failure loads a built page through loadDataWithBaseURL. The page embeds the
        // failed address as the JavaScript string volver, so that same page can be retried.
        assertTrue(sinRed(web).contains("var volver = \"https://chat-web.example/svchat/c/1\";"));

        // Una dirección de fuera del sitio no se ofrece: se vuelve al inicio.
        cliente.onReceivedError(web, pedido("https://otro.example/x", true), SIN_RED);
        // Off-site addresses are not put into the page; volver falls back to the start address.
        assertTrue(sinRed(web).contains("var volver = \"https://chat-web.example/svchat\";"));

        // Lo que falla dentro de la página no la cambia.
        cliente.onReceivedError(web, pedido("https://chat-web.example/svchat/c/2", false), SIN_RED);
        assertFalse(sinRed(web).contains("/c/2"));
    }

    /** La página cargada, con las barras que escapa la cadena JS ya quitadas. */
    private static String sinRed(WebView web) {
        // The embedded address is escaped as a JavaScript string with each / written as \/. That
        // is undone here so the assertions can use plain URLs.
        return shadowOf(web).getLastLoadDataWithBaseURL().data.replace("\\/", "/");
    }
}
