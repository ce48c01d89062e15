package com.bratalor.svchat;

public final class R {
    private R() {}

    public static final class bool {
        public static int barra_clara = 0x7f050002;

        private bool() {}
    }

    public static final class color {
        public static int colorAccent = 0x7f06002c;
        public static int colorPrimary = 0x7f06002d;
        public static int colorPrimaryDark = 0x7f06002e;
        public static int contestar = 0x7f06003a;
        public static int hecho = 0x7f060043;
        public static int linea = 0x7f060046;
        public static int llamada_fondo = 0x7f060047;
        public static int llamada_texto = 0x7f060048;
        public static int marca = 0x7f060049;
        public static int papel = 0x7f060058;
        public static int pendiente = 0x7f060059;
        public static int rechazar = 0x7f060062;
        public static int tarjeta = 0x7f06006f;
        public static int tinta = 0x7f060070;
        public static int tinta_2 = 0x7f060071;

        private color() {}
    }

    public static final class drawable {
        public static int boton_contestar = 0x7f08004f;
        public static int boton_marca = 0x7f080050;
        public static int boton_rechazar = 0x7f080051;
        public static int ic_launcher_fondo = 0x7f080079;
        public static int ic_notificacion = 0x7f08007a;
        public static int logo_svchat = 0x7f08007c;
        public static int splash = 0x7f08008a;
        public static int splash_icono = 0x7f08008b;
        public static int tarjeta = 0x7f08008c;

        private drawable() {}
    }

    public static final class id {
        public static int ahora_no = 0x7f09003d;
        public static int ajustes_abrir_seguridad = 0x7f09003e;
        public static int ajustes_interruptor = 0x7f09003f;
        public static int ajustes_listo = 0x7f090040;
        public static int ajustes_plazo_1 = 0x7f090041;
        public static int ajustes_plazo_15 = 0x7f090042;
        public static int ajustes_plazo_5 = 0x7f090043;
        public static int ajustes_plazo_titulo = 0x7f090044;
        public static int ajustes_plazos = 0x7f090045;
        public static int ajustes_sin_bloqueo = 0x7f090046;
        public static int bloqueo_motivo = 0x7f09004e;
        public static int bloqueo_seguridad = 0x7f09004f;
        public static int contestar = 0x7f09005d;
        public static int desbloquear = 0x7f090063;
        public static int estado_bateria = 0x7f090069;
        public static int estado_notificaciones = 0x7f09006a;
        public static int estado_pantalla = 0x7f09006b;
        public static int nota_xiaomi = 0x7f09008e;
        public static int paso_bateria = 0x7f090095;
        public static int paso_notificaciones = 0x7f090096;
        public static int paso_pantalla = 0x7f090097;
        public static int rechazar = 0x7f09009b;
        public static int siguiente = 0x7f0900b3;
        public static int tipo = 0x7f0900d3;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int ajustes = 0x7f0c001d;
        public static int bloqueo = 0x7f0c001e;
        public static int llamada_entrante = 0x7f0c0025;
        public static int primera_apertura = 0x7f0c002d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_monochrome = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int ahora_no = 0x7f0f001b;
        public static int ajustes_abrir_seguridad = 0x7f0f001c;
        public static int ajustes_falta_bloqueo = 0x7f0f001d;
        public static int ajustes_interruptor = 0x7f0f001e;
        public static int ajustes_intro = 0x7f0f001f;
        public static int ajustes_plazo = 0x7f0f0020;
        public static int ajustes_plazo_1 = 0x7f0f0021;
        public static int ajustes_plazo_15 = 0x7f0f0022;
        public static int ajustes_plazo_5 = 0x7f0f0023;
        public static int ajustes_plazo_nota = 0x7f0f0024;
        public static int ajustes_titulo = 0x7f0f0025;
        public static int app_name = 0x7f0f0027;
        public static int asset_statements = 0x7f0f0028;
        public static int bloqueo_error = 0x7f0f0029;
        public static int bloqueo_prompt_subtitulo = 0x7f0f002a;
        public static int bloqueo_prompt_titulo = 0x7f0f002b;
        public static int bloqueo_sin_bloqueo_telefono = 0x7f0f002c;
        public static int bloqueo_texto = 0x7f0f002d;
        public static int bloqueo_titulo = 0x7f0f002e;
        public static int canal_llamadas = 0x7f0f0036;
        public static int canal_llamadas_desc = 0x7f0f0037;
        public static int canal_mensajes = 0x7f0f0038;
        public static int canal_mensajes_desc = 0x7f0f0039;
        public static int contestar = 0x7f0f004d;
        public static int custom_url_scheme = 0x7f0f004e;
        public static int desbloquear = 0x7f0f0050;
        public static int gcm_defaultSenderId = 0x7f0f0059;
        public static int google_api_key = 0x7f0f005d;
        public static int google_app_id = 0x7f0f005e;
        public static int google_crash_reporting_api_key = 0x7f0f005f;
        public static int google_storage_bucket = 0x7f0f0060;
        public static int hecho = 0x7f0f0061;
        public static int listo = 0x7f0f0062;
        public static int llamada_pista = 0x7f0f0063;
        public static int llamada_video = 0x7f0f0064;
        public static int llamada_voz = 0x7f0f0065;
        public static int mensaje_nuevo = 0x7f0f0066;
        public static int pa_bateria = 0x7f0f0068;
        public static int pa_bateria_porque = 0x7f0f0069;
        public static int pa_camara = 0x7f0f006a;
        public static int pa_intro = 0x7f0f006b;
        public static int pa_notificaciones = 0x7f0f006c;
        public static int pa_notificaciones_porque = 0x7f0f006d;
        public static int pa_pantalla = 0x7f0f006e;
        public static int pa_pantalla_porque = 0x7f0f006f;
        public static int pa_titulo = 0x7f0f0070;
        public static int pa_xiaomi = 0x7f0f0071;
        public static int package_name = 0x7f0f0072;
        public static int pendiente = 0x7f0f0073;
        public static int permitir_bateria = 0x7f0f0074;
        public static int permitir_notificaciones = 0x7f0f0075;
        public static int permitir_pantalla = 0x7f0f0076;
        public static int project_id = 0x7f0f0077;
        public static int rechazar = 0x7f0f0078;
        public static int sin_camara_galeria = 0x7f0f007a;
        public static int sin_camara_microfono = 0x7f0f007b;
        public static int title_activity_main = 0x7f0f007d;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_Nativa = 0x7f100006;
        public static int AppTheme_NoActionBar = 0x7f100007;
        public static int AppTheme_NoActionBarLaunch = 0x7f100008;
        public static int ControlesMarca = 0x7f1000ac;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int sin_copias = 0x7f120002;

        private xml() {}
    }
}
