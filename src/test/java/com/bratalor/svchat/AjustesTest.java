/*
 * Tests the lock settings screen as the web opens it: a fresh MainActivity, then the ajustesApp
 * call, and then the started intent is built as AjustesActivity. Each test first sets whether the
 * phone has a screen lock. It then clicks views and idles the main looper so posted work has run
 * before Bloqueo state is read. One test covers switching the lock on, choosing a timeout and
 * switching it off only after a successful credential prompt; the other covers a phone with no
 * screen lock.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Los ajustes del bloqueo, abiertos desde la web. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    private AjustesActivity ajustes;

    private void abrirDesdeLaWeb() throws Exception {
        MainActivity main = Web.abrir(null).get();
        // MainActivity starts other activities on launch (ArranqueTest expects the first-launch
        // screen), so the queue is emptied first; the next started intent is then the one from
        // ajustesApp.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        Web.llamar(main, "ajustesApp", "{}");
        ajustes = Robolectric.buildActivity(AjustesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void tocar(int id) {
        ajustes.findViewById(id).performClick();
        // Clicks can post work to the main thread, so the looper is drained before any assertion
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SwitchCompat interruptor() {
        return ajustes.findViewById(R.id.ajustes_interruptor);
    }

    @Test
    public void encenderGuardaElPlazoYApagarPideAntesLaCredencial() throws Exception {
        BloqueoTest.telefonoConBloqueo(true);
        abrirDesdeLaWeb();
        assertFalse(interruptor().isChecked());
        assertEquals(View.GONE, ajustes.findViewById(R.id.ajustes_sin_bloqueo).getVisibility());

        // Con el bloqueo apagado el plazo no cambia.
        tocar(R.id.ajustes_plazo_5);
        assertEquals(Bloqueo.PLAZO_CORTO, Bloqueo.minutos(ajustes));
        // The rejected click also puts the checked button back on the one that matches
        // PLAZO_CORTO, so the screen and the stored value agree.
        assertEquals(R.id.ajustes_plazo_1, ((RadioGroup) ajustes.findViewById(R.id.ajustes_plazos)).getCheckedRadioButtonId());

        tocar(R.id.ajustes_interruptor);
        assertTrue(Bloqueo.activo(ajustes));
        tocar(R.id.ajustes_plazo_15);
        assertEquals(Bloqueo.PLAZO_LARGO, Bloqueo.minutos(ajustes));

        tocar(R.id.ajustes_interruptor);
        // Cancelling the prompt must leave both the stored lock and the switch on; only a
        // successful credential, below, turns them off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelado");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Bloqueo.activo(ajustes));
        assertTrue(interruptor().isChecked());

        tocar(R.id.ajustes_interruptor);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Bloqueo.activo(ajustes));
        assertFalse(interruptor().isChecked());
    }

    @Test
    public void sinBloqueoEnElTelefonoNoSeEnciendeYSeOfrecenLosAjustesDeSeguridad() throws Exception {
        BloqueoTest.telefonoConBloqueo(false);
        abrirDesdeLaWeb();
        // The switch is disabled, yet the test still clicks it below to prove a click does not
        // turn the lock on.
        assertFalse(interruptor().isEnabled());
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ajustes_sin_bloqueo).getVisibility());

        tocar(R.id.ajustes_interruptor);
        assertFalse(Bloqueo.activo(ajustes));
        tocar(R.id.ajustes_abrir_seguridad);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(ajustes).getNextStartedActivity().getAction());
    }
}
