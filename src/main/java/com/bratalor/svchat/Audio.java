package com.bratalor.svchat;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/** Enruta la salida de audio de la llamada entre la bocina y el auricular. */
final class Audio {

    private static final String ETIQUETA = "SVChat";

    private Audio() {}

    /**
     * Manda la voz de la llamada a la bocina o al auricular. Devuelve si la bocina quedó puesta,
     * para alinear el botón con lo que el teléfono dejó hacer.
     */
    static boolean salida(Context ctx, boolean bocina) {
        var am = ctx.getSystemService(AudioManager.class);
        if (am == null) return false;
        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // From API 31 the route is chosen with a communication device; setSpeakerphoneOn is
            // used only on older versions.
            if (Build.VERSION.SDK_INT >= 31) {
                // Clearing the device sends the audio back to the default route, the earpiece.
                if (!bocina) { am.clearCommunicationDevice(); return false; }
                for (var dispositivo : am.getAvailableCommunicationDevices())
                    if (dispositivo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                        return am.setCommunicationDevice(dispositivo);
                // No built-in speaker among the available devices: the route stays the same and
                // false is returned.
                return false;
            }
            am.setSpeakerphoneOn(bocina);
            return am.isSpeakerphoneOn();
        } catch (RuntimeException e) {
            Log.w(ETIQUETA, "no se pudo cambiar la salida de audio: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Quita la salida elegida y devuelve el audio al modo normal. */
    static void restaurar(Context ctx) {
        var am = ctx.getSystemService(AudioManager.class);
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            else am.setSpeakerphoneOn(false);
            // The mode goes back to normal after the route is cleared, the reverse of the order in
            // salida.
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException e) {
            Log.w(ETIQUETA, "no se pudo restaurar el audio: " + e.getClass().getSimpleName());
        }
    }
}
