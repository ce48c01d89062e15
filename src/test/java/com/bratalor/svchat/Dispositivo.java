package com.bratalor.svchat;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/** Lo que pone el teléfono y Robolectric no trae: un WebView instalado, que Capacitor mira al arrancar. */
final class Dispositivo {
    private Dispositivo() {}

    static void conWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
