package com.bratalor.svchat;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
	 * Selector de imágenes y vídeos para los `input type="file"` de la web, con
	 * la cámara si hay permiso, y permisos de cámara y micrófono para la web.
 */
class ClienteChrome extends BridgeWebChromeClient {
	private final Bridge bridge;

	/** Lo que se está resolviendo ahora: null si no hay nada en vuelo. */
	private ValueCallback<Uri[]> alElegir;

	private Seleccion seleccion;
	private final ActivityResultLauncher<Intent> elegir;

	/** Pide el permiso de cámara antes de abrir el selector, para poder ofrecerla. */
	private final ActivityResultLauncher<String> pedirCamara;

	private File fotoSalida;
	private File videoSalida;

	/** La petición de la web que espera a que el usuario resuelva los permisos. */
	private PermissionRequest pendiente;

	private final ActivityResultLauncher<String[]> pedir;

	ClienteChrome(Bridge bridge) {
		super(bridge);
		this.bridge = bridge;

		pedir = bridge.registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			this::alResponder);

		pedirCamara = bridge.registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			this::alPermisoCamara);

		elegir = bridge.registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::alVolverDeElegir);
	}

	@Override
	public boolean onShowFileChooser(
		WebView vista,
		ValueCallback<Uri[]> alTerminar,
		FileChooserParams parametros) {
		Seleccion eleccion = new Seleccion();
		List<String> tipos = new ArrayList<>();

		for (String declaracion : parametros.getAcceptTypes()) {
			if (declaracion == null) {
				continue;
			}

			// The accept attribute may list several types separated by commas. Each one is counted
			// separately, and empty or null entries are skipped.
			for (String uno : declaracion.split(",")) {
				uno = uno.trim().toLowerCase();
				if (uno.isEmpty()) {
					continue;
				}

				tipos.add(uno);
				if (uno.startsWith("image/")) {
					eleccion.imagen = true;
				}
				if (uno.startsWith("video/")) {
					eleccion.video = true;
				}
			}
		}

		// Solo imagen y vídeo se atienden aquí; lo demás queda al cliente de
		// Capacitor.
		if (!eleccion.imagen && !eleccion.video) {
			return super.onShowFileChooser(vista, alTerminar, parametros);
		}

		eleccion.captura = parametros.isCaptureEnabled();
		eleccion.tipos = tipos.toArray(new String[0]);
		// El `multiple` de la web.
		eleccion.varios = parametros.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;

		// Si el anterior no se llegó a resolver, se cancela.
		responder(null);

		alElegir = alTerminar;
		seleccion = eleccion;

		// La cámara solo se ofrece con su permiso; si falta, se pide antes de
		// abrir el selector.
		if (tienePermisoCamara()) {
			abrir(true);
		} else {
			pedirCamara.launch(Manifest.permission.CAMERA);
		}
		return true;
	}

	private boolean tienePermisoCamara() {
		return ContextCompat.checkSelfPermission(bridge.getContext(), Manifest.permission.CAMERA) ==
			PackageManager.PERMISSION_GRANTED;
	}

	private void alPermisoCamara(Boolean concedido) {
		// If the picker request was already answered or replaced while the permission dialog was
		// open, there is nothing left to open.
		if (alElegir == null) {
			return;
		}

		boolean conCamara = Boolean.TRUE.equals(concedido);
		if (!conCamara) {
			// Se avisa de que solo queda la galería.
			Toast.makeText(bridge.getContext(), R.string.sin_camara_galeria, Toast.LENGTH_LONG).show();
		}

		abrir(conCamara);
	}

	private void abrir(boolean conCamara) {
		Seleccion eleccion = seleccion;
		if (eleccion == null) {
			return;
		}

		// Cleaning happens before the new files are created. The files from the last capture are
		// forgotten here, and only the one-hour limit removes them later.
		limpiarViejas();
		fotoSalida = null;
		videoSalida = null;

		List<Intent> capturas = new ArrayList<>();
		if (conCamara) {
			if (eleccion.imagen) {
				Intent foto = intentoCamara(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
				if (foto != null) {
					capturas.add(foto);
				}
			}
			if (eleccion.video) {
				Intent video = intentoCamara(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
				if (video != null) {
					capturas.add(video);
				}
			}
		}

		Intent lanzamiento;
		if (eleccion.captura && !capturas.isEmpty()) {
			// With capture and a single camera, that camera opens directly. With two, a chooser
			// shows the first one and adds the rest as initial intents.
			lanzamiento = capturas.size() == 1 ?
				capturas.get(0) :
				Intent.createChooser(capturas.get(0), null)
					.putExtra(Intent.EXTRA_INITIAL_INTENTS, capturas.subList(1, capturas.size()).toArray(new Intent[0]));
		} else {
			// Sin `capture` o sin cámara disponible: el selector de contenido.
			Intent contenido = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
			contenido.setType(eleccion.tipos.length == 1 ? eleccion.tipos[0] : "*/*");
			if (eleccion.tipos.length > 1) {
				contenido.putExtra(Intent.EXTRA_MIME_TYPES, eleccion.tipos);
			}
			if (eleccion.varios) {
				contenido.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}

			lanzamiento = Intent.createChooser(contenido, null);

			// Las cámaras se ofrecen junto al resto.
			if (!capturas.isEmpty()) {
				lanzamiento.putExtra(Intent.EXTRA_INITIAL_INTENTS, capturas.toArray(new Intent[0]));
			}
		}

		try {
			elegir.launch(lanzamiento);
		} catch (RuntimeException error) {
			// No se pudo abrir: que el `input` no se quede esperando para siempre.
			Log.w("SVChat", "no se pudo abrir el selector: " + error.getClass().getSimpleName());
			responder(null);
		}
	}

	/** El intento de cámara que escribe en un archivo propio, o null si no hay cómo recibirlo. */
	private Intent intentoCamara(String acción, String extensión) {
		try {
			File directorio = new File(bridge.getContext().getCacheDir(), "capturas");
			if (!directorio.isDirectory() && !directorio.mkdirs()) {
				return null;
			}

			// One file per capture, because the camera app writes into it through the URI. The
			// file starts empty, and that is how lleno tells whether the capture actually
			// happened.
			File archivo = File.createTempFile("svchat-", extensión, directorio);
			Uri enlace = FileProvider.getUriForFile(
				bridge.getContext(),
				bridge.getContext().getPackageName() + ".fileprovider",
				archivo);

			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(acción)) {
				fotoSalida = archivo;
			} else {
				videoSalida = archivo;
			}

			Intent intento = new Intent(acción).putExtra(MediaStore.EXTRA_OUTPUT, enlace);
			// Los permisos sobre la URI viajan con el ClipData.
			intento.setClipData(ClipData.newRawUri("", enlace));
			intento.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return intento;
		} catch (IOException | IllegalArgumentException error) {
			// Sin archivo donde guardar: queda la galería.
			Log.w("SVChat", "sin archivo para la camara: " + error.getClass().getSimpleName());
			return null;
		}
	}

	private void alVolverDeElegir(ActivityResult resultado) {
		Uri[] elegidos = null;

		if (resultado.getResultCode() == Activity.RESULT_OK) {
			Intent datos = resultado.getData();

			// Several items are read from ClipData only when there is no single data URI and the
			// clip is not just our own camera output.
			if (datos != null && datos.getClipData() != null && datos.getData() == null && !esNuestro(datos.getClipData())) {
				ClipData varios = datos.getClipData();
				elegidos = new Uri[varios.getItemCount()];
				for (int i = 0; i < varios.getItemCount(); i++) {
					elegidos[i] = varios.getItemAt(i).getUri();
				}
			} else if (datos != null && datos.getData() != null && !esArchivoNuestro(datos.getData())) {
				// Una URI de nuestro propio FileProvider no cuenta como
				// elección: es la salida de la cámara, que se trata abajo.
				elegidos = new Uri[] { datos.getData() };
			}

			// Si no hay otra elección, se usa la salida de la cámara que se
			// haya llenado.
			if (elegidos == null) {
				// The photo takes priority over the video. If both were filled, only the photo is
				// returned.
				File salida = lleno(fotoSalida) ? fotoSalida : lleno(videoSalida) ? videoSalida : null;
				if (salida != null) {
					elegidos = new Uri[] {
						FileProvider.getUriForFile(
							bridge.getContext(),
							bridge.getContext().getPackageName() + ".fileprovider",
							salida)
					};
				}
			}
		}

		// Se borran las salidas de cámara que quedaron vacías.
		for (File sobra : new File[] { fotoSalida, videoSalida }) {
			if (sobra != null && !lleno(sobra)) {
				sobra.delete();
			}
		}

		responder(elegidos);
	}

	private static boolean lleno(File archivo) {
		return archivo != null && archivo.isFile() && archivo.length() > 0;
	}

	private boolean esArchivoNuestro(Uri uri) {
		return (bridge.getContext().getPackageName() + ".fileprovider")
			.equals(uri.getAuthority());
	}

	private boolean esNuestro(ClipData datos) {
		return datos.getItemCount() == 1 &&
			datos.getItemAt(0).getUri() != null &&
			esArchivoNuestro(datos.getItemAt(0).getUri());
	}

	private void responder(Uri[] elegidos) {
		ValueCallback<Uri[]> destino = alElegir;
		alElegir = null;
		seleccion = null;

		if (destino != null) {
			destino.onReceiveValue(elegidos);
		}
	}

	/** Borra las capturas de más de una hora. */
	private void limpiarViejas() {
		File directorio = new File(bridge.getContext().getCacheDir(), "capturas");
		File[] archivos = directorio.listFiles();
		if (archivos == null) {
			return;
		}

		// This is one hour in milliseconds: 60 × 60000 = 3600000. Files with an older lastModified
		// are deleted.
		long caducidad = System.currentTimeMillis() - 60 * 60_000;
		for (File viejo : archivos) {
			if (viejo.lastModified() < caducidad) {
				viejo.delete();
			}
		}
	}

	@Override
	public void onPermissionRequest(PermissionRequest peticion) {
		// Only origins that Rutas accepts as the site's own may ask for the camera or microphone.
		// Every other origin is denied straight away.
		if (!Rutas.esDelSitio(peticion.getOrigin())) {
			peticion.deny();
			return;
		}

		// Solo se atienden la cámara y el micrófono; cualquier otra cosa se
		// niega sin preguntar al sistema.
		List<String> permisos = new ArrayList<>();
		for (String recurso : peticion.getResources()) {
			if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(recurso)) {
				permisos.add(Manifest.permission.CAMERA);
			} else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(recurso)) {
				permisos.add(Manifest.permission.RECORD_AUDIO);
				// To capture audio the web needs RECORD_AUDIO and also MODIFY_AUDIO_SETTINGS.
				permisos.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
			} else {
				// A single resource outside camera and microphone denies the whole request,
				// including the parts that would have been allowed.
				peticion.deny();
				return;
			}
		}

		List<String> faltan = new ArrayList<>();
		for (String permiso : permisos) {
			if (ContextCompat.checkSelfPermission(bridge.getContext(), permiso) !=
				PackageManager.PERMISSION_GRANTED) {
				faltan.add(permiso);
			}
		}

		if (faltan.isEmpty()) {
			// All the resources are granted because every one of them has already been checked to
			// be camera or microphone.
			peticion.grant(peticion.getResources());
			return;
		}

		// Solo una petición espera a la vez: la anterior se niega.
		PermissionRequest anterior = pendiente;
		if (anterior != null) {
			anterior.deny();
		}

		pendiente = peticion;
		// Only the missing permissions are requested, so the result map holds just those.
		pedir.launch(faltan.toArray(new String[0]));
	}

	/**
	 * Concede la petición pendiente si se dieron todos los permisos; si no, la
	 * niega y avisa.
	 */
	private void alResponder(Map<String, Boolean> resultado) {
		PermissionRequest resuelta = pendiente;
		pendiente = null;

		if (resuelta == null) {
			return;
		}

		// Una respuesta vacía (petición interrumpida) no dio ningún permiso.
		boolean todos = !resultado.isEmpty();
		for (Boolean concedido : resultado.values()) {
			todos = todos && Boolean.TRUE.equals(concedido);
		}

		if (todos) {
			resuelta.grant(resuelta.getResources());
			return;
		}

		resuelta.deny();
		Toast.makeText(bridge.getContext(), R.string.sin_camara_microfono, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest cancelada) {
		// If the web cancels the request while it is still pending, it is dropped so it is not
		// answered later.
		if (cancelada == pendiente) {
			pendiente = null;
		}

		super.onPermissionRequestCanceled(cancelada);
	}

	/** La ubicación no se concede a la web. */
	@Override
	public void onGeolocationPermissionsShowPrompt(String origen, GeolocationPermissions.Callback resp) {
		// Both false values mean permission is refused and the decision is not remembered.
		resp.invoke(origen, false, false);
	}

	/** Qué se aceptó en un `input type=file`, ya pasado a lo que el sistema sabe pintar. */
	private static final class Seleccion {
		boolean imagen;
		boolean video;
		boolean captura;
		boolean varios;
		String[] tipos;
	}
}
