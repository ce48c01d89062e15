/*
 * Tests the WebView's Chrome client, which answers file inputs and camera/microphone requests from
 * the page. abrir opens MainActivity, grants the given app permissions and takes the ClienteChrome
 * installed on the WebView. input builds file-input parameters, and Peticion records how a
 * permission request was answered. Where an app permission is missing, the client asks the system
 * first and answers the page only after Dispositivo.responder plays back the user's reply. Until
 * then the file callback or the Peticion stays unanswered.
 */
package com.bratalor.svchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Lo que la web pide al WebView: archivos de un input y la cámara y el micrófono. */
@RunWith(RobolectricTestRunner.class)
public class ClienteChromeTest {

    private MainActivity main;
    private ClienteChrome cliente;
    private WebView web;
    private Uri[] elegidos;

    private void abrir(String... concedidos) {
        // FileProvider guarda sus raíces en un campo estático, que sigue apuntando a la caché de la prueba anterior.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        main = Web.abrir(null).get();
        // Permissions are granted after launch, and the client checks them when each request
        // arrives, so each test chooses what the phone allows.
        shadowOf(main.getApplication()).grantPermissions(concedidos);
        web = main.getBridge().getWebView();
        cliente = (ClienteChrome) shadowOf(web).getWebChromeClient();
    }

    /** Un input type=file. */
    private static FileChooserParams input(String acepta, boolean captura, boolean varios) {
        // createIntent returns null, so the chooser checked in the tests is built by ClienteChrome
        // from the mode, the accept types and the capture flag, not by these parameters.
        return new FileChooserParams() {
            @Override public int getMode() { return varios ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {acepta}; }
            @Override public boolean isCaptureEnabled() { return captura; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Una petición de la página; recuerda qué se le contestó. */
    static final class Peticion extends PermissionRequest {
        final String origen;
        final String[] recursos;
        String[] concedidos;
        boolean negada;

        Peticion(String origen, String... recursos) {
            this.origen = origen;
            this.recursos = recursos;
        }

        @Override public Uri getOrigin() { return Uri.parse(origen); }
        @Override public String[] getResources() { return recursos; }
        @Override public void grant(String[] recursos) { concedidos = recursos; }
        @Override public void deny() { negada = true; }
    }

    @Test
    public void variasImagenesDelSelectorConLaCamaraOfrecida() {
        abrir(Manifest.permission.CAMERA);
        // The true return means the client keeps the callback. The single accept string
        // "image/png, image/jpeg" is split at the comma and trimmed into the two MIME types
        // checked below.
        assertTrue(cliente.onShowFileChooser(web, v -> elegidos = v, input("image/png, image/jpeg", false, true)));

        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, selector.intent.getAction());
        Intent contenido = selector.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, contenido.getAction());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, contenido.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(contenido.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // With CAMERA granted, a photo capture is offered as an extra entry in the chooser, beside
        // the content picker.
        Intent camara = (Intent) selector.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());

        Uri una = Uri.parse("content://galeria/1"), otra = Uri.parse("content://galeria/2");
        ClipData dos = ClipData.newRawUri("", una);
        dos.addItem(new ClipData.Item(otra));
        // With multiple selection the picks come back as ClipData items, not a data Uri. The
        // callback gets every item in order, here galeria/1 then galeria/2.
        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK, conClip(dos));
        assertArrayEquals(new Uri[] {una, otra}, elegidos);
    }

    private static Intent conClip(ClipData clip) {
        Intent datos = new Intent();
        datos.setClipData(clip);
        return datos;
    }

    @Test
    public void sinPermisoDeCamaraSePideAntesYLaFotoVuelveAlInput() throws Exception {
        abrir();
        // The capture flag is set, but CAMERA has not been granted yet, so nothing opens until the
        // permission request is answered. The returned array shows that CAMERA was the only
        // permission asked for.
        cliente.onShowFileChooser(web, v -> elegidos = v, input("image/*", true, false));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, Dispositivo.responder(main, PackageManager.PERMISSION_GRANTED));
        // Con capture y una sola cámara, se abre la cámara directamente.
        ShadowActivity.IntentForResult camara = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        Uri salida = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The photo target is a content Uri under the app's FileProvider authority, so the camera
        // app can write into the app's cache.
        assertEquals("com.bratalor.svchat.fileprovider", salida.getAuthority());

        // La app de la cámara escribe la foto en el archivo de la app.
        File[] capturas = new File(main.getCacheDir(), "capturas").listFiles();
        try (FileOutputStream foto = new FileOutputStream(capturas[0])) {
            foto.write(new byte[] {1, 2, 3});
        }
        // The camera result carries no data; the client answers the input with the output Uri it
        // chose itself.
        shadowOf(main).receiveResult(camara.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {salida}, elegidos);
    }

    @Test
    public void camaraYMicrofonoSoloParaElSitioYConPermisos() {
        // Audio capture needs RECORD_AUDIO and MODIFY_AUDIO_SETTINGS together, as the next test
        // shows, so all three are granted here.
        abrir(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        String[] ambos = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

        Peticion delSitio = new Peticion("https://chat-web.example/", ambos);
        cliente.onPermissionRequest(delSitio);
        // A request from the site's own origin, with only video and audio capture, is granted with
        // exactly the resources asked for.
        assertArrayEquals(ambos, delSitio.concedidos);

        Peticion deOtro = new Peticion("https://otro.example/", ambos);
        cliente.onPermissionRequest(deOtro);
        assertTrue(deOtro.negada);

        Peticion otroRecurso = new Peticion("https://chat-web.example/",
            PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        cliente.onPermissionRequest(otroRecurso);
        // One resource other than camera or microphone makes the whole request fail, even with
        // video capture in it and from the site's origin.
        assertTrue(otroRecurso.negada);

        boolean[] ubicacion = {true};
        cliente.onGeolocationPermissionsShowPrompt("https://chat-web.example/", (origen, permitir, recordar) -> ubicacion[0] = permitir);
        // Location is refused even for the site's origin, with the callback called with false.
        assertEquals(false, ubicacion[0]);
    }

    @Test
    public void sinPermisosLaPeticionEsperaALaRespuestaDelUsuario() {
        abrir();
        Peticion microfono = new Peticion("https://chat-web.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        cliente.onPermissionRequest(microfono);
        // For the microphone the client asks for two permissions; granting both lets it grant the
        // page's request.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
            Dispositivo.responder(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED));
        assertNotNull(microfono.concedidos);

        Peticion camara = new Peticion("https://chat-web.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        cliente.onPermissionRequest(camara);
        // A denied CAMERA permission denies the page's request rather than leaving it pending.
        Dispositivo.responder(main, PackageManager.PERMISSION_DENIED);
        assertTrue(camara.negada);

        // Una petición interrumpida vuelve del sistema sin respuestas: tampoco concede nada.
        Peticion interrumpida = new Peticion("https://chat-web.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        cliente.onPermissionRequest(interrumpida);
        Dispositivo.responder(main);
        assertTrue(interrumpida.negada);
    }
}
