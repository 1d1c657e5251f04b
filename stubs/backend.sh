#!/usr/bin/env bash
# Arranca solo el stand-in del backend (para compartirlo entre dos lanzadores).
#   bash stubs/backend.sh [--port 8787] [--seed stubs/backend/seed.json]
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classpath.txt ] || [ ! -d target/test-classes/stub ]; then
  mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
fi
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stub.backend.BackendKt "$@"
