/*
 * Sets FLAG_SECURE on a window, keeping its content out of screenshots, recordings and non-secure
 * displays; a null window is ignored.
 */
package com.bratalor.svchat;

import android.view.Window;
import android.view.WindowManager;

/**
 * Protege las ventanas de la app frente a capturas y grabaciones de pantalla.
 */
final class Pantalla {

    private Pantalla() {}

    /** Marca la ventana como segura. */
    static void proteger(Window ventana) {
        if (ventana != null)
            ventana.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
