#!/usr/bin/env bash
# Hace con los AAR lo que haría el plugin de Android para Gradle, que aquí no hay: deja sus clases
# donde las ven javac y surefire, compila con aapt los recursos de la app, de Capacitor y de los AAR
# (R.java y el paquete de recursos) y junta los assets. Lo llama Maven en generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

res=(-S src/main/res -S "$cap/res")
paquetes=(com.getcapacitor.android)
for archivo in "$t"/aar/*.aar "$t"/aar-pruebas/*.aar; do
    aar=${archivo%.aar}/
    # Cada AAR se prepara una vez, al desempaquetarlo; mvn clean lo borra todo junto.
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && (cd "$aar" && jar xf "$archivo")
        # Los AAR que solo traen las pruebas (androidx.test:monitor) van con las clases de las pruebas.
        destino=$t/classes
        case $archivo in "$t"/aar-pruebas/*) destino=$t/test-classes ;; esac
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && (cd "$destino" && jar xf "$jar" && rm -rf META-INF)
        done
        # Este aapt (API 29) no admite la forma corta <id name=.../> ni el atributo android:lStar (API 31).
        [ -d "$aar"res ] && find "$aar"res -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
    [ -d "$aar"res ] || continue
    res+=(-S "${aar}res")
    paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    # Los R de estos dos paquetes vienen escritos en src/main/java.
    case $paquete in ''|androidx.coordinatorlayout|androidx.lifecycle.runtime) ;; *) paquetes+=("$paquete") ;; esac
done

cp -r src/main/assets/. "$cap/assets/native-bridge.js" "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F "$t/recursos.ap_"

# El código de androidx.core lee este índice del atributo quitado; se le da el del lStar propio.
sed -i -E 's#^([[:space:]]*public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);)#\1\n    public static final int ColorStateListItem_android_lStar = \3;#' \
    "$t/generated-sources/r/androidx/core/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/recursos.ap_
android_merged_assets=$t/assets
android_custom_package=com.bratalor.svchat
FIN
