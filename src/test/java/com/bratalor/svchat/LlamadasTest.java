/*
 * Tests data pushes for calls. push builds the Bundle that Firebase would deliver, with an
 * optional send time, and passes it straight to a Mensajeria service. tarjetaDeLlamada finds the
 * posted card by its "llamada" tag, and pantallaDeLlamada builds the activity from the card's
 * full-screen intent. The tests check the CallStyle card, the ring timeout counted from the send
 * time, a fallback when the system rejects CallStyle, and the end-of-call push that clears only
 * the current call.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/** Los pushes de llamada: el aviso a pantalla completa, la pantalla de la llamada y el fin de llamada. */
@RunWith(RobolectricTestRunner.class)
public class LlamadasTest {
    static final String CONV = DestinosTest.CONV;
    static final String LLAMADA = DestinosTest.LLAMADA;
    /**
     * OTRA is a second valid call id, used to show that an end push for another call is ignored.
     */
    static final String OTRA = "16fd2706-8baf-433b-82eb-8c7fada847da";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void notificacionesPermitidas() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Lo que entrega Firebase al servicio declarado: un mensaje de datos enviado hace {@code haceMs}. */
    static void push(long haceMs, String... claveValor) {
        Bundle datos = new Bundle();
        // Arguments are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < claveValor.length; i += 2) datos.putString(claveValor[i], claveValor[i + 1]);
        // A negative haceMs leaves out google.sent_time, so the push arrives with no send time.
        if (haceMs >= 0) datos.putLong("google.sent_time", System.currentTimeMillis() - haceMs);
        Robolectric.setupService(Mensajeria.class).onMessageReceived(new RemoteMessage(datos));
    }

    static Notification tarjetaDeLlamada() {
        for (var n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications())
            if ("llamada".equals(n.getTag())) return n.getNotification();
        // Returns null when no call card is active, which the end-of-call test relies on.
        return null;
    }

    static LlamadaEntranteActivity pantallaDeLlamada() {
        // The full-screen PendingIntent's saved intent is what the system would start, so the call
        // screen is built from exactly that.
        Intent pantalla = shadowOf(tarjetaDeLlamada().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(LlamadaEntranteActivity.class, pantalla).setup().get();
    }

    @Test
    public void unaLlamadaEntranteSuenaAPantallaCompletaHastaQueAcabaElTimbre() {
        // The value "voz" under "m" gives a voice call; without "m" the card is a video call, as
        // the next test shows.
        push(10_000, "t", "llamada", "c", CONV, "l", LLAMADA, "m", "voz");

        Notification tarjeta = tarjetaDeLlamada();
        assertEquals(Notification.CATEGORY_CALL, tarjeta.category);
        assertEquals(Notification.CallStyle.class.getName(), tarjeta.extras.getString(Notification.EXTRA_TEMPLATE));
        assertFalse(tarjeta.extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO));
        assertTrue((tarjeta.flags & Notification.FLAG_INSISTENT) != 0);
        // The push was sent 10 s ago, so the 45 s ring time leaves 35 s. The 1 s tolerance covers
        // the real clock moving while the test runs.
        assertEquals(35_000, tarjeta.getTimeoutAfter(), 1_000);   // el reloj de pared sigue corriendo
        assertEquals(LLAMADA, Avisos.llamadaVigente(app));

        LlamadaEntranteActivity pantalla = pantallaDeLlamada();
        assertEquals(app.getString(R.string.llamada_voz), ((TextView) pantalla.findViewById(R.id.tipo)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34_000));
        assertFalse(pantalla.isFinishing());
        // The call screen uses the same 35 s: it is still open at 34 s and finishing one second
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void elTimbreSeAcotaEntreDiezYCuarentaYCincoSegundos() {
        push(40_000, "t", "llamada", "c", CONV, "l", LLAMADA);
        assertEquals(10_000, tarjetaDeLlamada().getTimeoutAfter());   // 45 - 40 = 5 s sube al mínimo
        assertTrue(tarjetaDeLlamada().extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO));

        push(-1, "t", "llamada", "c", CONV, "l", LLAMADA);
        // With no send time the full 45 s is used.
        assertEquals(45_000, tarjetaDeLlamada().getTimeoutAfter());
        Avisos.mostrarLlamada(app, CONV, LLAMADA, true, 60_000);
        // A 60 s ring time passed directly is capped at 45 s.
        assertEquals(45_000, tarjetaDeLlamada().getTimeoutAfter());
    }

    /** Un sistema que no acepta la llamada con CallStyle, como el que no la deja a pantalla completa. */
    @Implements(NotificationManager.class)
    public static class SistemaSinCallStyle extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String etiqueta, int id, Notification aviso) {
            if (aviso.extras.getString(Notification.EXTRA_TEMPLATE) != null) throw new IllegalArgumentException("CallStyle");
            super.notify(etiqueta, id, aviso);
        }
    }

    @Test
    @Config(shadows = SistemaSinCallStyle.class)
    public void siElSistemaRechazaElCallStyleSeReintentaConBotones() {
        Avisos.mostrarLlamada(app, CONV, LLAMADA, true, 45_000);

        Notification tarjeta = tarjetaDeLlamada();
        assertNull(tarjeta.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getString(R.string.rechazar), tarjeta.actions[0].title.toString());
        assertEquals(app.getString(R.string.contestar), tarjeta.actions[1].title.toString());
        // The fallback card has no template, puts reject before answer as plain actions, and still
        // carries the full-screen intent.
        assertTrue(tarjeta.fullScreenIntent != null);
    }

    @Test
    public void elFinDeLaLlamadaVigenteQuitaSuTarjetaYCierraSuPantalla() {
        push(0, "t", "llamada", "c", CONV, "l", LLAMADA);
        LlamadaEntranteActivity pantalla = pantallaDeLlamada();

        // El fin de otra llamada no toca la vigente.
        push(0, "t", "llamada_fin", "c", CONV, "l", OTRA);
        shadowOf(Looper.getMainLooper()).idle();
        // The end of another call leaves the current call's screen open and its id current.
        assertFalse(pantalla.isFinishing());
        assertEquals(LLAMADA, Avisos.llamadaVigente(app));

        // The end push gives the current id in upper case; it still matches, so the comparison
        // ignores case, and the card, the current id and the screen are all cleared.
        push(0, "t", "llamada_fin", "c", CONV, "l", LLAMADA.toUpperCase());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tarjetaDeLlamada());
        assertNull(Avisos.llamadaVigente(app));
        assertTrue(pantalla.isFinishing());
    }
}
