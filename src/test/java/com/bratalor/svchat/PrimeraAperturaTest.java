/*
 * Robolectric test of the permissions guide opened by the page's abrirPermisos call. It builds
 * PrimeraAperturaActivity from the intent MainActivity started, then clicks through it. The status
 * labels and the siguiente button's text show what is still pending, and each click asks for the
 * next missing permission. A pause and resume makes the screen re-read granted permissions.
 * Pressing ahora_no and closing the screen hides the guide until the postponement stored in
 * Permisos.PREFS is more than a week old.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** La guía de permisos de la primera apertura, abierta desde la web. */
@RunWith(RobolectricTestRunner.class)
public class PrimeraAperturaTest {

    /**
     * The guide activity of the current test; it must be set before texto or siguiente is used.
     */
    private PrimeraAperturaActivity guia;

    private String texto(int id) {
        return ((TextView) guia.findViewById(id)).getText().toString();
    }

    private void siguiente() {
        guia.findViewById(R.id.siguiente).performClick();
    }

    @Test
    public void pidePrimeroLoQueFaltaYAhoraNoLaPosponeUnaSemana() throws Exception {
        MainActivity main = Web.abrir(null).get();
        // Earlier started activities are cleared so the next one read is the one abrirPermisos
        // launches.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        Web.llamar(main, "abrirPermisos", "{}");
        ActivityController<PrimeraAperturaActivity> pantalla =
            Robolectric.buildActivity(PrimeraAperturaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        guia = pantalla.get();

        assertEquals(guia.getString(R.string.pendiente), texto(R.id.estado_notificaciones));
        assertEquals(guia.getColor(R.color.pendiente), ((TextView) guia.findViewById(R.id.estado_notificaciones)).getCurrentTextColor());
        assertEquals(guia.getString(R.string.pendiente), texto(R.id.estado_bateria));
        assertEquals(guia.getString(R.string.permitir_notificaciones), texto(R.id.siguiente));

        // Primero el diálogo del sistema; rechazado, los ajustes de notificaciones.
        siguiente();
        // Dispositivo.responder answers the pending request as denied and returns the permissions
        // that were asked, here only POST_NOTIFICATIONS.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            Dispositivo.responder(guia, PackageManager.PERMISSION_DENIED));
        siguiente();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(guia).getNextStartedActivity().getAction());

        shadowOf(guia.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant alone is not checked; the pause and resume is what the test relies on to
        // refresh the labels and the button.
        pantalla.pause().resume();
        assertEquals(guia.getString(R.string.hecho), texto(R.id.estado_notificaciones));
        assertEquals(guia.getColor(R.color.hecho), ((TextView) guia.findViewById(R.id.estado_notificaciones)).getCurrentTextColor());
        assertEquals(guia.getString(R.string.permitir_pantalla), texto(R.id.siguiente));
        siguiente();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(guia).getNextStartedActivity().getAction());

        guia.findViewById(R.id.ahora_no).performClick();
        pantalla.pause().stop().destroy();
        assertFalse(Permisos.hayQueMostrar(guia));

        // Pasada una semana vuelve a salir.
        guia.getSharedPreferences(Permisos.PREFS, 0).edit()
            .putLong("primera_apertura_pospuesta", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        assertTrue(Permisos.hayQueMostrar(guia));
    }
}
