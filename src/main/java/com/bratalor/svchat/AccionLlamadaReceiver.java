/*
 * Handles the reject button of an incoming-call notification: it clears the call card and the
 * stored call, passes the call id to LlamadaEntranteActivity.cerrarSiEs, and reports the rejection
 * only for a UUID id.
 */
package com.bratalor.svchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Rechaza una llamada entrante desde la notificación y avisa al servidor. */
public class AccionLlamadaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent it) {
        if (it == null || !Avisos.ACCION_RECHAZAR.equals(it.getAction())) return;
        var llamada = it.getStringExtra(Avisos.EXTRA_LLAMADA);

        Avisos.cancelarLlamada(ctx);
        LlamadaEntranteActivity.cerrarSiEs(llamada);

        // goAsync keeps the broadcast pending after onReceive returns, and its finish is handed to
        // Rechazo.enviar as the completion callback.
        if (Rutas.esUuid(llamada)) Rechazo.enviar(llamada, goAsync()::finish);
    }
}
