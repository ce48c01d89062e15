package com.bratalor.svchat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
	 * Las páginas del sitio que no son de la app se abren en el navegador; si
	 * falla la carga de la página principal, se muestra la página sin red.
 */
class ClienteWeb extends BridgeWebViewClient {
	private final Bridge bridge;

	ClienteWeb(Bridge bridge) {
		super(bridge);
		this.bridge = bridge;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest pedido) {
		Uri destino = pedido.getUrl();

		// Solo las navegaciones completas: lo que pida la propia página no se
		// toca, que para algo están los iframes.
		if (!pedido.isForMainFrame() || !Rutas.esDelSitio(destino) || Rutas.dentroDeLaApp(destino)) {
			return super.shouldOverrideUrlLoading(vista, pedido);
		}

		// El selector https hace que lo abra un navegador y no otra app.
		Intent intento = new Intent(Intent.ACTION_VIEW, destino);
		intento.addCategory(Intent.CATEGORY_BROWSABLE);
		// This selector only resolves to apps that handle https, so site pages open in a browser
		// and not in some other app that also claims them.
		intento.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")));
		intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			bridge.getContext().startActivity(intento);
		} catch (ActivityNotFoundException ninguno) {
			// Un teléfono sin navegador: no se navega.
			Log.w("SVChat", "no hay navegador para abrir una pagina de Ejemplo");
		}

		// The URL counts as handled even when no browser opens it, so the WebView never loads it.
		return true;
	}

	/**
	 * Si falla la carga de la página principal, se enseña la página sin red,
	 * que vuelve a la dirección fallida o, si no es del sitio, al inicio.
	 */
	@Override
	public void onReceivedError(WebView vista, WebResourceRequest pedido, WebResourceError error) {
		super.onReceivedError(vista, pedido, error);

		if (!pedido.isForMainFrame()) {
			return;
		}

		// An address outside the site is never passed to the offline page; the fixed start address
		// is used for it instead.
		String volver = Rutas.esDelSitio(pedido.getUrl()) ?
			pedido.getUrl().toString() :
			Rutas.INICIO;

		String pagina = paginaSinRed(volver);
		if (pagina != null) {
			vista.loadDataWithBaseURL(null, pagina, "text/html", "utf-8", null);
		}
	}

	private String paginaSinRed(String volver) {
		String plantilla;
		try (InputStream entrada = bridge.getContext().getAssets().open("public/sin-red.html")) {
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			byte[] bloque = new byte[4096];
			// The loop stops when read returns -1. It would also stop on a read of 0, which an
			// InputStream only returns for a buffer of length 0.
			for (int leido; (leido = entrada.read(bloque)) > 0;) {
				salida.write(bloque, 0, leido);
			}
			plantilla = salida.toString(StandardCharsets.UTF_8.name());
		} catch (IOException sinPagina) {
			Log.e("SVChat", "falta assets/public/sin-red.html: ¿se hizo `npx cap sync android`?");
			return null;
		}

		// Escapado como cadena JS, y sin «<» para que no pueda cerrar la
		// etiqueta en la que va.
		String destino = JSONObject.quote(volver).replace("<", "\\u003c");
		// The placeholder is replaced together with its quotes. The template must contain the
		// exact text "__VOLVER__" in quotes, otherwise the return address is never inserted.
		return plantilla.replace("\"__VOLVER__\"", destino);
	}
}
