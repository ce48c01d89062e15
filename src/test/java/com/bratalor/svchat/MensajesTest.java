/*
 * Robolectric tests that feed message pushes through LlamadasTest.push and read back the message
 * notifications, tagged "mensaje:" plus the conversation. They check that each conversation keeps
 * its own card and only the newest one shows a count. They also check that the page's contador
 * call updates or clears that count, and that a count set before any card exists is used only
 * within an hour. A last test expects nothing to be posted without the notification permission.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Los pushes de mensaje y el contador de no leídos que manda la web. */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {
    static final String CONV = DestinosTest.CONV;
    static final String OTRA = LlamadasTest.OTRA;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first active notification whose tag is "mensaje:" plus conv, or null when that
     * conversation has no card.
     */
    private StatusBarNotification tarjeta(String conv) {
        for (var n : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (("mensaje:" + conv).equals(n.getTag())) return n;
        return null;
    }

    private static void mensaje(String conv, String... n) throws InterruptedException {
        Thread.sleep(5);   // cada tarjeta con su hora
        // The push goes as key/value pairs; without an n argument the "n" key is left out
        // entirely.
        LlamadasTest.push(0, n.length == 0 ? new String[] {"t", "mensaje", "c", conv} : new String[] {"t", "mensaje", "c", conv, "n", n[0]});
    }

    @Test
    public void unaTarjetaPorConversacionYLaMasNuevaLlevaLaCuenta() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Web.abrir(null).get();
        mensaje(CONV);
        assertEquals(0, tarjeta(CONV).getNotification().number);

        mensaje(OTRA, "5");
        // A push with n = 5 is expected to show 4 on the newest card, while the older CONV card
        // drops back to 0.
        assertEquals(4, tarjeta(OTRA).getNotification().number);
        assertEquals(0, tarjeta(CONV).getNotification().number);

        mensaje(CONV, "7");
        assertEquals(6, tarjeta(CONV).getNotification().number);
        assertEquals(0, tarjeta(OTRA).getNotification().number);

        Web.llamar(main, "contador", "{\"n\":9}");
        // The count of 9 lands on CONV, now the newest card, as 8; a count of 0 then removes every
        // card.
        assertEquals(8, tarjeta(CONV).getNotification().number);

        Web.llamar(main, "contador", "{\"n\":0}");
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void unaCuentaSinTarjetaEsperaAlSiguienteMensajeSoloUnaHora() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Avisos.contador(app, 3);
        mensaje(CONV);
        // A count of 3 set while no card exists is expected whole, 3 and not 2, on the next
        // message's card.
        assertEquals(3, tarjeta(CONV).getNotification().number);

        Avisos.contador(app, 0);
        Avisos.contador(app, 3);
        // After the count is cleared and set to 3 again, the main looper is advanced 61 minutes,
        // one past the hour, so the next card is expected to show 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        mensaje(CONV);
        assertEquals(0, tarjeta(CONV).getNotification().number);
    }

    @Test
    public void sinPermisoDeNotificacionesNoSePublicaNada() throws Exception {
        // Nothing grants POST_NOTIFICATIONS here, so neither the message push nor the call push
        // may leave a card.
        mensaje(CONV, "2");
        LlamadasTest.push(0, "t", "llamada", "c", CONV, "l", DestinosTest.LLAMADA);
        assertNull(tarjeta(CONV));
        assertNull(LlamadasTest.tarjetaDeLlamada());
    }
}
