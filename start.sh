#!/usr/bin/env bash
# Arranca la app en el lanzador (Robolectric) contra el stand-in del backend.
#   bash start.sh [guion]         órdenes del guion, o de la entrada estándar si no se da
#   BACKEND_URL=http://127.0.0.1:8787/api/ bash start.sh   usa un stand-in que ya corre (dos teléfonos)
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/test-classpath.txt ] || [ ! -d target/test-classes/launcher ]; then
  mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
fi
CP="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
PROPS=(-Drobolectric.usePreinstrumentedJars=false)
[ -n "${BACKEND_URL:-}" ] && PROPS+=("-Dbackend.url=$BACKEND_URL")
[ -n "${1:-}" ] && PROPS+=("-Dscript=$1")
exec java "${PROPS[@]}" -cp "$CP" org.junit.runner.JUnitCore launcher.Launcher
