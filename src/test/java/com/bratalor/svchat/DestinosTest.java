/*
 * Tests the intents that bring MainActivity to a page: a message card's open action, a call's
 * answer action and ACTION_VIEW links. Each test posts a card through Avisos or builds the intent,
 * launches the activity cold with it or delivers it later with newIntent, and then reads the
 * loaded address. Answering carries the call id in the page query only while that call is the
 * current one. The id can then be collected once through the contestacion call.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Los intents que llevan la app a una página: tarjetas de mensaje, contestar y enlaces. */
@RunWith(RobolectricTestRunner.class)
public class DestinosTest {
    static final String CONV = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static final String LLAMADA = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    /**
     * CONV is already lower case, so this equals the page Rutas.conversacion builds for it.
     * BloqueoTest and LlamadasTest reuse these constants.
     */
    static final String PAGINA_CONV = "https://chat-web.example/svchat/c/" + CONV;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void notificacionesPermitidas() {
        // Cards are posted in these tests, so the notification permission is granted before each
        // one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static Intent abrir(String conv) {
        return new Intent(Avisos.ACCION_ABRIR).putExtra("conv", conv);
    }

    private static Intent contestar() {
        return new Intent(Avisos.ACCION_CONTESTAR).putExtra("conv", CONV).putExtra("llamada", LLAMADA);
    }

    @Test
    public void laTarjetaDelMensajeAbreSuConversacion() {
        Avisos.mostrarMensaje(app, CONV, null);
        ActivityController<MainActivity> main = Web.abrir(abrir(CONV));

        assertEquals(PAGINA_CONV, Web.cargada(main.get()));
        // Opening the conversation from its card also removes the card, leaving no active
        // notifications.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);

        main.newIntent(abrir("no-es-un-id"));
        // An intent whose id is not a UUID is ignored, and the conversation page stays loaded.
        assertEquals(PAGINA_CONV, Web.cargada(main.get()));
    }

    @Test
    public void contestarLaLlamadaVigenteEntregaSuIdUnaVez() throws Exception {
        Avisos.mostrarLlamada(app, CONV, LLAMADA, true, 45_000);
        ActivityController<MainActivity> main = Web.abrir(null);
        main.newIntent(contestar());

        assertEquals(PAGINA_CONV + "?contestar=" + LLAMADA, Web.cargada(main.get()));
        assertEquals(LLAMADA, Web.llamar(main.get(), "contestacion", "{}").getJSONObject("data").getString("llamada"));
        // The id is handed out only once: the second contestacion reply has no llamada key.
        assertFalse(Web.llamar(main.get(), "contestacion", "{}").getJSONObject("data").has("llamada"));

        // La llamada ya no es la vigente: solo se abre la conversación.
        main.newIntent(contestar());
        assertEquals(PAGINA_CONV, Web.cargada(main.get()));
        assertFalse(Web.llamar(main.get(), "contestacion", "{}").getJSONObject("data").has("llamada"));
    }

    @Test
    public void contestarEnFrioConLaLlamadaVigente() {
        Avisos.mostrarLlamada(app, CONV, LLAMADA, false, 45_000);
        // Launched cold with the answer intent, the activity goes straight to the page with the
        // query.
        assertEquals(PAGINA_CONV + "?contestar=" + LLAMADA, Web.cargada(Web.abrir(contestar()).get()));
    }

    @Test
    public void soloSeCarganLosEnlacesAdmitidos() {
        String enlace = "https://chat-web.example/svchat/c/" + CONV;
        ActivityController<MainActivity> main = Web.abrir(new Intent(Intent.ACTION_VIEW, Uri.parse(enlace)));
        assertEquals(enlace, Web.cargada(main.get()));

        for (String otro : new String[] {"https://otro.example/svchat", "http://chat-web.example/svchat",
                "https://chat-web.example/svchat-api/llamadas", "https://chat-web.example/"}) {
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(otro)));
            assertEquals(otro, enlace, Web.cargada(main.get()));
        }
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat-web.example/svchat")));
        // The bare app root, with no trailing slash, is accepted.
        assertEquals("https://chat-web.example/svchat", Web.cargada(main.get()));
    }
}
