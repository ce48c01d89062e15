package com.bratalor.svchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Construye los avisos de llamada (sonido + pantalla completa) y de mensaje (una tarjeta por
 * conversación). El contador de no leídos lo lleva una sola tarjeta, la más reciente; las demás
 * quedan sin número.
 */
final class Avisos {

    private Avisos() {}

    /**
     * Channel sound cannot be changed after creation, so another sound needs a new channel id.
     */
    static final String CANAL_LLAMADAS = "llamadas_v1";
    static final String CANAL_MENSAJES = "mensajes";

    static final String EXTRA_CONV = "conv";
    static final String EXTRA_LLAMADA = "llamada";
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_HASTA = "hasta";

    /** Tiempo máximo que suena una llamada. */
    static final long TIMBRE_MS = 45_000;
    /** Tiempo mínimo que suena una llamada, aunque se pida menos. */
    private static final long TIMBRE_MINIMO_MS = 10_000;

    /**
     * Calls use tag "llamada" with this id; callarLlamada and llamadaSonando look for the same
     * pair.
     */
    private static final int ID_LLAMADA = 1;
    /** Id común de las tarjetas de mensaje; la etiqueta distingue la conversación. */
    private static final int ID_MENSAJE = 2;

    static final String ACCION_CONTESTAR = "com.bratalor.svchat.CONTESTAR";
    static final String ACCION_RECHAZAR = "com.bratalor.svchat.RECHAZAR";
    static final String ACCION_ABRIR = "com.bratalor.svchat.ABRIR";

    private static final String ETIQUETA = "SVChat";

    // ---------------- Llamadas ----------------

    /** Crea los canales. El sonido del canal de llamadas queda fijo una vez creado. */
    static void crearCanales(Context ctx) {
        var nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        var llamadas = new NotificationChannel(CANAL_LLAMADAS,
                ctx.getString(R.string.canal_llamadas), NotificationManager.IMPORTANCE_HIGH);
        llamadas.setDescription(ctx.getString(R.string.canal_llamadas_desc));
        llamadas.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        llamadas.enableVibration(true);
        llamadas.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000});
        llamadas.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(llamadas);

        var mensajes = new NotificationChannel(CANAL_MENSAJES,
                ctx.getString(R.string.canal_mensajes), NotificationManager.IMPORTANCE_HIGH);
        mensajes.setDescription(ctx.getString(R.string.canal_mensajes_desc));
        mensajes.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Globito en el ícono de la app.
        mensajes.setShowBadge(true);
        nm.createNotificationChannel(mensajes);
    }

    /**
     * Publica la llamada entrante con pantalla completa. El timbre se limita entre
     * TIMBRE_MINIMO_MS y TIMBRE_MS, y la tarjeta se retira sola al vencer.
     */
    static void mostrarLlamada(Context ctx, String conv, String llamada, boolean video, long timbreMs) {
        // Creating a channel that already exists is harmless, so this runs on every call to be
        // sure it is there.
        crearCanales(ctx);

        // Example: 3000 ms becomes 10000, and 60000 becomes 45000.
        var ms = Math.max(TIMBRE_MINIMO_MS, Math.min(TIMBRE_MS, timbreMs));
        // La pantalla recibe el vencimiento en reloj de arranque; lo guardado va en reloj de pared.
        var hasta = SystemClock.elapsedRealtime() + ms;
        recordar(ctx, llamada, System.currentTimeMillis() + ms);

        // Request codes 1, 2 and 3 keep the three PendingIntents apart; FLAG_UPDATE_CURRENT swaps
        // their extras for the latest call.
        var pantalla = PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, LlamadaEntranteActivity.class)
                        .putExtra(EXTRA_CONV, conv)
                        .putExtra(EXTRA_LLAMADA, llamada)
                        .putExtra(EXTRA_VIDEO, video)
                        .putExtra(EXTRA_HASTA, hasta)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                banderas());

        var contestar = PendingIntent.getActivity(ctx, 2,
                new Intent(ctx, MainActivity.class)
                        .setAction(ACCION_CONTESTAR)
                        .putExtra(EXTRA_CONV, conv)
                        .putExtra(EXTRA_LLAMADA, llamada)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                banderas());

        // Rechazar va por broadcast: no abre ninguna pantalla.
        var rechazar = PendingIntent.getBroadcast(ctx, 3,
                new Intent(ctx, AccionLlamadaReceiver.class)
                        .setAction(ACCION_RECHAZAR)
                        .putExtra(EXTRA_LLAMADA, llamada),
                banderas());

        var persona = new Person.Builder()
                .setName(ctx.getString(R.string.app_name))
                .setImportant(true)
                .build();

        var b = new NotificationCompat.Builder(ctx, CANAL_LLAMADAS)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setColor(ContextCompat.getColor(ctx, R.color.marca))
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(video
                        ? R.string.llamada_video : R.string.llamada_voz))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                // Visible completa también en la pantalla bloqueada.
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setTimeoutAfter(ms)
                .setContentIntent(pantalla)
                .setFullScreenIntent(pantalla, true)
                .setStyle(NotificationCompat.CallStyle
                        .forIncomingCall(persona, rechazar, contestar)
                        .setIsVideo(video));

        // Notify failures are caught in publicar and come back as false, which leads to the second
        // attempt below.
        // Si el sistema no aceptó el CallStyle, se publica de nuevo con acciones normales.
        if (!publicar(ctx, "llamada", ID_LLAMADA, insistente(b.build()))) {
            // The retry uses the same builder, so everything else stays and only the style becomes
            // plain buttons.
            b.setStyle(null)
                    .addAction(0, ctx.getString(R.string.rechazar), rechazar)
                    .addAction(0, ctx.getString(R.string.contestar), contestar);
            publicar(ctx, "llamada", ID_LLAMADA, insistente(b.build()));
        }
    }

    /** Repite el sonido hasta que la notificación se cancele. */
    private static Notification insistente(Notification n) {
        n.flags |= Notification.FLAG_INSISTENT;
        return n;
    }

    // ---------------- Mensajes ----------------

    /** Lee un número no negativo; null si falta o no es válido. */
    static Integer leerNumero(String valor) {
        if (valor == null) return null;
        try {
            var n = Integer.parseInt(valor.trim());
            // Negatives give null, the same as a missing value; " 7 " gives 7.
            return n >= 0 ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Aplica el contador de no leídos que manda el servidor. Sin tarjetas visibles se guarda para el
     * próximo mensaje; con tarjetas, la más reciente lleva el número y las demás quedan sin él.
     */
    static void contador(Context ctx, int noLeidas) {
        // The CONTADOR lock covers the saved count and the read-then-republish of the cards,
        // shared with mostrarMensaje.
        synchronized (CONTADOR) {
            if (noLeidas <= 0) {
                // Cero quita todas las tarjetas y olvida el contador guardado.
                olvidarGuardado();
                quitarMensajes(ctx);
                return;
            }

            // The server count can come in before the message that should carry it, so with no
            // cards it waits in memory.
            var hay = mensajesVisibles(ctx, null);
            if (hay.isEmpty()) {
                contadorGuardado = noLeidas;
                contadorGuardadoEn = SystemClock.elapsedRealtime();
                return;
            }

            olvidarGuardado();
            // Lleva el número la tarjeta publicada más recientemente.
            var portador = hay.get(0);
            // The message time (when) is compared: renumbering keeps it, while the post time changes
            // with every republish. On a tie the first card in the list carries the number.
            for (var v : hay) if (v.getNotification().when > portador.getNotification().when) portador = v;

            // Example: 7 unread across 3 cards gives 7 - 2 = 5 on the carrier and 0 on the other
            // two.
            var numeroPortador = portador(noLeidas, hay.size() - 1);
            for (var v : hay) renumerar(ctx, v, v == portador ? numeroPortador : 0);
        }
    }

    /** Número de la tarjeta portadora: la cuenta menos las demás tarjetas, como mínimo 1. */
    private static int portador(int cuenta, int mudas) {
        // The result is never below 1, so the carrier always shows a number even when the count is
        // smaller than the cards.
        return Math.max(1, cuenta - mudas);
    }

    /** Vuelve a publicar la tarjeta con otro número, solo si cambia. */
    private static void renumerar(Context ctx, StatusBarNotification sbn, int nro) {
        // Skipping an unchanged number avoids republishing the card again.
        if (sbn.getNotification().number == nro) return;
        // The tag always starts with TAG_MENSAJE because mensajesVisibles filters on it; the rest
        // must be a UUID to republish.
        var conv = sbn.getTag().substring(TAG_MENSAJE.length());
        if (Rutas.esUuid(conv))
            publicar(ctx, sbn.getTag(), ID_MENSAJE,
                    construirMensaje(ctx, conv, nro, true, sbn.getNotification().when));
    }

    private static final String TAG_MENSAJE = "mensaje:";

    /** Tiempo que vale un contador guardado. */
    private static final long CONTADOR_VALE_MS = 3_600_000;

    /** Último contador del servidor y cuándo llegó, mientras no hay tarjetas que lo lleven. */
    private static final Object CONTADOR = new Object();
    /**
     * -1 means nothing is saved; zero or less never gets saved, because contador clears the cards
     * instead.
     */
    private static int contadorGuardado = -1;
    private static long contadorGuardadoEn;

    /**
     * Aplica un mensaje entrante. Sin contador (ni propio ni guardado) la tarjeta va sin número. Con
     * contador, la tarjeta nueva lleva el número y las demás quedan sin él; cero quita todas.
     */
    static void mostrarMensaje(Context ctx, String conv, Integer noLeidas) {
        crearCanales(ctx);
        synchronized (CONTADOR) {
            // El contador guardado se consume siempre, se use o no.
            var guardado = tomarGuardado();
            // A count sent with the message wins over the saved one, which has already been used
            // up either way.
            var nro = noLeidas != null ? noLeidas : guardado;
            if (nro != null && nro == 0) { quitarMensajes(ctx); return; }

            var tag = TAG_MENSAJE + conv;
            // With no count at all the new card shows no number and the others are left as they
            // are.
            if (nro == null) { publicar(ctx, tag, ID_MENSAJE, construirMensaje(ctx, conv, 0, false, 0)); return; }

            // The card being published is excluded, so it is not counted among the silent ones and
            // not renumbered.
            var mudas = mensajesVisibles(ctx, tag);
            publicar(ctx, tag, ID_MENSAJE, construirMensaje(ctx, conv, portador(nro, mudas.size()), false, 0));
            for (var v : mudas) renumerar(ctx, v, 0);
        }
    }

    /** Toma el contador guardado solo si llegó hace poco; viejo, se tira. Se usa UNA vez. */
    private static Integer tomarGuardado() {
        if (contadorGuardado < 0) return null;
        // The age is measured on the boot clock; a count older than an hour is dropped.
        var fresco = SystemClock.elapsedRealtime() - contadorGuardadoEn < CONTADOR_VALE_MS;
        var valor = contadorGuardado;
        olvidarGuardado();
        return fresco ? valor : null;
    }

    private static void olvidarGuardado() {
        contadorGuardado = -1;
    }

    private static Notification construirMensaje(Context ctx, String conv, int nro,
                                                 boolean callado, long cuando) {
        // The mask keeps the hash positive so that +100 cannot overflow, and it stays above the
        // call codes 1 to 3. Different conversations can share a code if their hashes match.
        var pantalla = PendingIntent.getActivity(ctx, (conv.hashCode() & 0x3fffffff) + 100,
                new Intent(ctx, MainActivity.class)
                        .setAction(ACCION_ABRIR)
                        .putExtra(EXTRA_CONV, conv)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                banderas());

        var b = new NotificationCompat.Builder(ctx, CANAL_MENSAJES)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setColor(ContextCompat.getColor(ctx, R.color.marca))
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.mensaje_nuevo))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pantalla);

        // Cero no se pinta.
        if (nro > 0) b.setNumber(nro);
        // Al volver a publicarla no suena de nuevo.
        if (callado) b.setOnlyAlertOnce(true);
        // Al volver a publicarla conserva su hora original.
        if (cuando > 0) b.setWhen(cuando);
        return b.build();
    }

    /** Tarjetas de mensaje visibles, salvo la de la etiqueta indicada. */
    private static List<StatusBarNotification>
    mensajesVisibles(Context ctx, String noEste) {
        var lista = new ArrayList<StatusBarNotification>();
        var nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return lista;
        for (var n : nm.getActiveNotifications()) {
            var tag = n.getTag();
            // Only tag and id decide what counts as a message card; the call card has another id.
            if (n.getId() != ID_MENSAJE || tag == null || !tag.startsWith(TAG_MENSAJE)
                    || tag.equals(noEste)) continue;
            lista.add(n);
        }
        return lista;
    }

    /** Quita todas las tarjetas de mensaje. */
    private static void quitarMensajes(Context ctx) {
        var nm = NotificationManagerCompat.from(ctx);
        for (var n : mensajesVisibles(ctx, null)) nm.cancel(n.getTag(), ID_MENSAJE);
    }

    // ---------------- Acciones ----------------

    /** Quita la tarjeta de la llamada y olvida la llamada guardada. */
    static void cancelarLlamada(Context ctx) {
        callarLlamada(ctx);
        olvidar(ctx);
    }

    /** Quita la tarjeta de la llamada sin olvidar la llamada guardada. */
    static void callarLlamada(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel("llamada", ID_LLAMADA);
    }

    /** Cierra la llamada solo si es la guardada, o si no hay ninguna guardada. */
    static void terminarLlamada(Context ctx, String id) {
        var vigente = prefs(ctx).getString(P_ID, null);
        // The stored id is lowercase and compared ignoring case; with nothing stored, any id ends
        // the call.
        if (vigente != null && !vigente.equalsIgnoreCase(id)) return;
        cancelarLlamada(ctx);
        LlamadaEntranteActivity.cerrarSiEs(id);
    }

    /** La llamada guardada, si su timbre aún no venció. */
    static String llamadaVigente(Context ctx) {
        var p = prefs(ctx);
        var id = p.getString(P_ID, null);
        if (!Rutas.esUuid(id)) return null;
        // With no stored time, 0 means the call has already expired.
        return p.getLong(P_HASTA, 0) > System.currentTimeMillis() ? id : null;
    }

    private static final String PREFS = "svchat_llamada", P_ID = "id", P_HASTA = "hasta";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Guarda la llamada y hasta cuándo suena, en reloj de pared. */
    private static void recordar(Context ctx, String id, long hastaReloj) {
        // An id that is not a UUID is not saved, and it also wipes any earlier call.
        if (!Rutas.esUuid(id)) { olvidar(ctx); return; }
        // commit: se escribe en el acto.
        prefs(ctx).edit().putString(P_ID, id.toLowerCase()).putLong(P_HASTA, hastaReloj).commit();
    }

    private static void olvidar(Context ctx) {
        // clear removes both the id and the time together.
        prefs(ctx).edit().clear().commit();
    }

    static void cancelarMensaje(Context ctx, String conv) {
        if (Rutas.esUuid(conv))
            NotificationManagerCompat.from(ctx).cancel(TAG_MENSAJE + conv, ID_MENSAJE);
    }

    /** Si la tarjeta de la llamada sigue publicada. */
    static boolean llamadaSonando(Context ctx) {
        var nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return false;
        for (var n : nm.getActiveNotifications())
            if ("llamada".equals(n.getTag()) && n.getId() == ID_LLAMADA) return true;
        return false;
    }

    private static boolean publicar(Context ctx, String tag, int id, Notification n) {
        if (!Permisos.notificaciones(ctx)) {
            Log.w(ETIQUETA, "aviso descartado: las notificaciones de SVChat estan desactivadas");
            // With notifications turned off, mostrarLlamada does not try a second time without
            // CallStyle.
            return true; // true: sin notificaciones no tiene sentido reintentar
        }
        try {
            NotificationManagerCompat.from(ctx).notify(tag, id, n);
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(ETIQUETA, "no se pudo publicar el aviso: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private static int banderas() {
        // FLAG_IMMUTABLE stops the receiving app from changing the extras.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
