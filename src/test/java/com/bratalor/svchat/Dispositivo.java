package com.bratalor.svchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Lo que pone el teléfono y Robolectric no trae: un WebView instalado, que Capacitor mira al arrancar, y el diálogo de permisos. */
final class Dispositivo {
    private Dispositivo() {}

    static void conWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Contesta como el sistema a la última petición de permisos: la cierra y entrega el resultado. */
    static String[] responder(Activity actividad, int... resultados) {
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        ReflectionHelpers.setField(actividad, "mHasCurrentPermissionsRequest", false);
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
        return pedido.requestedPermissions;
    }
}
