package com.bratalor.svchat;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Los tres permisos que necesitan los avisos de llamada (notificaciones, pantalla completa y batería sin
 * optimizar) y cuándo volver a enseñar la primera apertura.
 */
final class Permisos {

    static final String PREFS = "svchat";

    /** Se enseñó ya la primera apertura. */
    private static final String CLAVE_VISTA = "primera_apertura_vista";

    /** Cuándo se cerró sin tener todos los permisos. */
    private static final String CLAVE_POSPUESTA = "primera_apertura_pospuesta";

    /** Siete días. */
    private static final long RECORDAR_MS = 7L * 24 * 60 * 60 * 1000L;

    private Permisos() {}

    /** Notificaciones: el permiso (Android 13+) y que estén activadas. */
    static boolean notificaciones(Context c) {
        // Below SDK 33 there is no runtime permission, so only the enabled state counts; from 33 a
        // missing grant returns false before that check.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** Pantalla completa: solo hay que pedirla desde Android 14. */
    static boolean pantallaCompleta(Context c) {
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // canUseFullScreenIntent exists from API 34, which the early return guards; a missing
        // NotificationManager counts as not allowed.
        return nm != null && nm.canUseFullScreenIntent();
    }

    /** Batería: la app está fuera de la optimización. */
    static boolean bateria(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    static boolean todos(Context c) {
        return notificaciones(c) && pantallaCompleta(c) && bateria(c);
    }

    /** Siempre si no se vio nunca; nunca si están todos los permisos; si no, pasada una semana desde que se pospuso. */
    static boolean hayQueMostrar(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getBoolean(CLAVE_VISTA, false)) return true;
        if (todos(c)) return false;
        // RECORDAR_MS is 604,800,000 ms. Example: postponed 8 days ago gives 691,200,000 ms
        // elapsed, so the guide shows again. Seen but never postponed leaves the stored 0, making
        // the gap huge and showing the guide whenever a permission is missing.
        return System.currentTimeMillis() - p.getLong(CLAVE_POSPUESTA, 0) > RECORDAR_MS;
    }

    /** Apunta que se vio y, si quedó pendiente algo, cuándo se pospuso. */
    static void marcarVista(Context c, boolean aPlazo) {
        SharedPreferences.Editor e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putBoolean(CLAVE_VISTA, true);
        if (aPlazo) e.putLong(CLAVE_POSPUESTA, System.currentTimeMillis());
        e.apply();
    }

    /** Ajustes de notificaciones de la app. */
    static Intent ajustesNotificaciones(Context c) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
    }

    /** Ajustes de pantalla completa de la app. */
    static Intent ajustesPantallaCompleta(Context c) {
        // This settings action exists from API 34; the guide only asks for it there.
        return new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + c.getPackageName()));
    }

    /** Pide quitar la optimización de batería; si no hay diálogo, abre la lista de optimización. */
    static void pedirBateria(Context c) {
        try {
            c.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + c.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Falls back to abrir, which in turn falls back to the app details screen.
            abrir(c, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /** Abre esos ajustes o, si no existen, los detalles de la app. */
    static void abrir(Context c, Intent intent) {
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName())));
        }
    }

    /** Teléfonos Xiaomi, Redmi o Poco. */
    static boolean esXiaomi() {
        // Manufacturer and brand are joined and lowercased, so a match in either field and in any
        // case counts.
        String fabricante = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
        return fabricante.contains("xiaomi") || fabricante.contains("redmi") || fabricante.contains("poco");
    }
}
