/*
 * Robolectric tests that open MainActivity through Web and call the SVChat plugin the way the page
 * does. Each test checks both the reply sent back to the page and the Android state behind it.
 * They cover the permission summary, speaker routing and audio restore, and the contador argument
 * rules. They also cover the FCM token with and without a FirebaseApp, and two events, a new token
 * and a screen capture. For events, a listener is added with Web.escuchar and a plain call is
 * awaited before the event is raised, so the event reply can be found by the listener's
 * callbackId.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** El plugin SVChat tal como lo llama la página por el puente de Capacitor. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void permisosDaLosCuatroEstados() throws Exception {
        MainActivity main = Web.abrir(null).get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Notifications and the battery-optimization exemption are granted, so those two flags are
        // expected true.
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(main.getPackageName(), true);

        JSONObject estado = Web.llamar(main, "permisos", "{}").getJSONObject("data");
        assertTrue(estado.getBoolean("notificaciones"));
        // The full-screen flag is compared with what Permisos.pantallaCompleta reports, so the
        // test holds for either value; firebase is false because no FirebaseApp has been
        // initialized in this test.
        assertEquals(Permisos.pantallaCompleta(main), estado.getBoolean("pantallaCompleta"));
        assertTrue(estado.getBoolean("bateria"));
        assertFalse(estado.getBoolean("firebase"));
    }

    @Test
    public void altavozCambiaLaSalidaYRestaurarVuelveANormal() throws Exception {
        MainActivity main = Web.abrir(null).get();
        AudioManager audio = main.getSystemService(AudioManager.class);
        AudioDeviceInfo auricular = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo bocina = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // The shadow offers an earpiece and a speaker as communication devices; the speaker is the
        // one expected to be picked.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(auricular, bocina));

        assertTrue(Web.llamar(main, "altavoz", "{\"activo\":true}").getJSONObject("data").getBoolean("activo"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(bocina, audio.getCommunicationDevice());

        assertFalse(Web.llamar(main, "altavoz", "{\"activo\":false}").getJSONObject("data").getBoolean("activo"));
        // Turning the speaker off clears the communication device, but the mode is only expected
        // back at MODE_NORMAL after restaurarAudio.
        assertNull(audio.getCommunicationDevice());

        assertTrue(Web.llamar(main, "restaurarAudio", "{}").getBoolean("success"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void sinBocinaElAltavozNoSePone() throws Exception {
        MainActivity main = Web.abrir(null).get();
        shadowOf(main.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of());
        // With no communication devices offered, the call still replies, with activo false.
        assertFalse(Web.llamar(main, "altavoz", "{\"activo\":true}").getJSONObject("data").getBoolean("activo"));
    }

    @Test
    public void contadorRechazaUnNFaltanteONegativo() throws Exception {
        MainActivity main = Web.abrir(null).get();
        // A missing n and n = -1 are both rejected with success false, while 0 is accepted as a
        // valid count.
        assertFalse(Web.llamar(main, "contador", "{}").getBoolean("success"));
        assertFalse(Web.llamar(main, "contador", "{\"n\":-1}").getBoolean("success"));
        assertTrue(Web.llamar(main, "contador", "{\"n\":0}").getBoolean("success"));
    }

    @Test
    public void tokenFcmSegunHayaFirebase() throws Exception {
        MainActivity main = Web.abrir(null).get();
        // No FirebaseApp exists yet, so the plugin is expected to report Firebase as unavailable.
        assertFalse(Web.llamar(main, "tokenFcm", "{}").getJSONObject("data").getBoolean("disponible"));

        // Lo que hace el arranque con los ajustes de Firebase de la app; aquí no hay servicio que dé un token.
        FirebaseApp firebase = FirebaseApp.initializeApp(main, new FirebaseOptions.Builder()
            .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("clave-de-pruebas")
            .setProjectId("svchat-pruebas").setGcmSenderId("1234567890").build());
        // With Firebase initialized but no token to be had, the reply says available, carries
        // error "sin_token" and has no token key.
        try {
            JSONObject token = Web.llamar(main, "tokenFcm", "{}").getJSONObject("data");
            assertTrue(token.getBoolean("disponible"));
            assertEquals("sin_token", token.getString("error"));
            assertFalse(token.has("token"));
        } finally {
            // Deleting in finally removes the FirebaseApp even when an assertion fails, so it does
            // not outlive this test.
            firebase.delete();
        }
    }

    @Test
    public void unTokenNuevoLlegaALaWeb() throws Exception {
        MainActivity main = Web.abrir(null).get();
        String escucha = Web.escuchar(main, "tokenFcm");
        // Web.escuchar does not wait for a reply; awaiting this call makes sure the addListener
        // message was handled before the token arrives.
        Web.llamar(main, "permisos", "{}");
        // The token given to onNewToken is expected under data.token in the reply carrying the
        // listener's callbackId.
        Robolectric.setupService(Mensajeria.class).onNewToken("token-nuevo");
        assertEquals("token-nuevo", Web.respuesta(main, escucha).getJSONObject("data").getString("token"));
    }

    @Test
    public void unaCapturaDePantallaLlegaALaWeb() throws Exception {
        MainActivity main = Web.abrir(null).get();
        String escucha = Web.escuchar(main, "captura");
        Web.llamar(main, "permisos", "{}");   // el puente atiende en orden: la escucha ya está puesta

        // Lo que hace Android 14 al capturar la pantalla: avisa al observador de la actividad.
        Object avisos = ReflectionHelpers.getField(main, "mScreenCaptureCallbackHandler");
        // Calls onScreenCaptured on the observer held by the activity's screen-capture handler;
        // both the handler and the observer are read by reflection.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(avisos, "mObserver"), "onScreenCaptured");

        assertTrue(Web.respuesta(main, escucha).getBoolean("success"));
    }
}
