/*
 * Launches MainActivity with no intent and checks the whole startup setup in one pass. It covers
 * the start address loaded, FLAG_SECURE on the window, the SVChat plugin, the app's own WebView
 * and Chrome clients, the cookie policy, both notification channels, and the first-launch screen
 * as the next activity started.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void arrancaLaAppYCargaElChat() {
        MainActivity main = Web.abrir(null).get();
        WebView web = main.getBridge().getWebView();
        String cargada = shadowOf(web).getLastLoadedUrl();
        // The print only logs the address for a person reading the test output; the assertion
        // below checks it.
        System.out.println("La app cargó: " + cargada);

        // This is Rutas.INICIO: the https scheme, the site host and the app root, with no trailing
        // slash.
        assertEquals("https://chat-web.example/svchat", cargada);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNotNull(main.getBridge().getPlugin("SVChat"));
        assertTrue(shadowOf(web).getWebViewClient() instanceof ClienteWeb);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof ClienteChrome);
        assertTrue(CookieManager.getInstance().acceptCookie());
        // First-party cookies are accepted, but third-party cookies are refused for this WebView.
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Avisos.CANAL_LLAMADAS));
        assertNotNull(nm.getNotificationChannel(Avisos.CANAL_MENSAJES));
        // A fresh app state leads MainActivity to start the first-launch screen as a plain
        // activity, not for a result.
        assertEquals(PrimeraAperturaActivity.class.getName(),
            shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
