/*
 * Tests the app lock. The chat WebView stays invisible while the lock activity, started for a
 * result, asks for the phone credential, and it is covered again after a long enough time away.
 * Helpers set whether the phone has a screen lock, fake a new process with the lock already on,
 * and leave and return to an activity after advancing the looper clock. desbloquear relays the
 * lock screen's result code back to MainActivity, so the order is: start, authenticate, idle, then
 * deliver the result.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** El bloqueo de la app: tapa el chat hasta que se supera la credencial del teléfono y vuelve tras el plazo fuera. */
@RunWith(RobolectricTestRunner.class)
public class BloqueoTest {

    /** El teléfono con o sin bloqueo de pantalla. */
    static void telefonoConBloqueo(boolean tiene) {
        // Robolectric's KeyguardManager shadow stands in for the phone's screen-lock setting,
        // which both Bloqueo and the lock screen read.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(tiene);
    }

    /** Un proceso nuevo de la app, con el bloqueo activado en una sesión anterior. */
    private static void bloqueoActivadoAntes(int minutos) {
        Bloqueo.activar(RuntimeEnvironment.getApplication(), minutos);
        Permisos.marcarVista(RuntimeEnvironment.getApplication(), true);
        // Static fields outlive a single test in the same JVM, so desbloqueada is set to false
        // here to make the app look freshly started, as if it had never been unlocked.
        ReflectionHelpers.setStaticField(Bloqueo.class, "desbloqueada", false);
    }

    /** Abre la pantalla del candado que pidió la principal y la supera con la credencial. */
    private static void desbloquear(ActivityController<MainActivity> main) {
        ShadowActivity.IntentForResult pedida = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BloqueoActivity.class.getName(), pedida.intent.getComponent().getClassName());
        // Exactly one for-result start is expected; a second queued lock request would show up
        // here.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        BloqueoActivity candado = Robolectric.buildActivity(BloqueoActivity.class, pedida.intent).setup().get();
        // Idling lets the lock screen show its BiometricPrompt before the shadow completes the
        // current session.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(candado.isFinishing());
        // MainActivity learns of the unlock only through this result, so the lock screen's own
        // result code is passed back exactly as it set it.
        shadowOf(main.get()).receiveResult(pedida.intent, shadowOf(candado).getResultCode(), null);
    }

    private static void fuera(ActivityController<?> actividad, Duration cuanto) {
        actividad.pause().stop();
        // idleFor advances the looper clock that the timeout is measured against, so minutes pass
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(cuanto);
        actividad.restart().resume();   // restart ya pasa por onStart
    }

    @Test
    public void elChatQuedaTapadoHastaDesbloquearYVuelveABloquearseTrasElPlazo() {
        telefonoConBloqueo(true);
        bloqueoActivadoAntes(Bloqueo.PLAZO_MEDIO);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The notification intent asks for a conversation, but while the app is locked only the
        // start address is loaded. The conversation page loads only after the unlock.
        ActivityController<MainActivity> main = Web.abrir(new Intent(Avisos.ACCION_ABRIR).putExtra("conv", DestinosTest.CONV));
        View web = main.get().getBridge().getWebView();
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("https://chat-web.example/svchat", Web.cargada(main.get()));

        desbloquear(main);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(DestinosTest.PAGINA_CONV, Web.cargada(main.get()));

        // An absence of 4 minutes is short enough for PLAZO_MEDIO: no new lock request is queued
        // and the chat stays visible.
        fuera(main, Duration.ofMinutes(4));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        fuera(main, Duration.ofMinutes(5));
        assertEquals(View.INVISIBLE, web.getVisibility());
        desbloquear(main);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void irseDesdeLosAjustesTambienCuentaElPlazo() throws Exception {
        telefonoConBloqueo(true);
        // This test uses PLAZO_CORTO, so a 5-minute stay in settings is past the timeout even
        // though MainActivity itself is not what was away.
        bloqueoActivadoAntes(Bloqueo.PLAZO_CORTO);
        ActivityController<MainActivity> main = Web.abrir(null);
        desbloquear(main);
        Web.llamar(main.get(), "ajustesApp", "{}");
        // MainActivity is stopped before the settings screen is built, the order the system uses
        // when one activity covers another.
        main.pause().stop();
        ActivityController<AjustesActivity> ajustes =
            Robolectric.buildActivity(AjustesActivity.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();

        fuera(ajustes, Duration.ofMinutes(5));
        ajustes.get().findViewById(R.id.ajustes_listo).performClick();
        ajustes.pause();
        main.restart().resume();
        // Coming back from settings after the timeout covers the chat again and queues a new lock
        // request.
        assertEquals(View.INVISIBLE, main.get().getBridge().getWebView().getVisibility());
        desbloquear(main);
    }

    @Test
    public void sinBloqueoEnElTelefonoElCandadoLoDiceYLlevaALosAjustes() {
        telefonoConBloqueo(false);
        // The lock screen is built here with no intent from MainActivity, on a phone without a
        // screen lock.
        BloqueoActivity candado = Robolectric.buildActivity(BloqueoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(candado.getString(R.string.bloqueo_sin_bloqueo_telefono),
            ((android.widget.TextView) candado.findViewById(R.id.bloqueo_motivo)).getText().toString());
        assertFalse(candado.findViewById(R.id.desbloquear).isEnabled());
        // No BiometricPrompt is shown, because there is no credential to check.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        candado.findViewById(R.id.bloqueo_seguridad).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(candado).getNextStartedActivity().getAction());
        assertFalse(candado.isFinishing());
        // Opening the security settings neither closes the lock screen nor reports success; the
        // result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(candado).getResultCode());
    }
}
