#!/bin/bash
# Starts the Events workbench (needs a display, or xvfb-run):
#   runtime/run.sh [-cssTheme org.daldaren.theme.dark] [-graph FILE] [-store FILE | -readOnlyStore FILE [-context URI]]...
# The workspace (preferences and the saved workbench layout) is $EVENTS_WORKSPACE, by default ~/events-workspace.
product="$(cd "$(dirname "$0")" && pwd)/product/target/product"
exec java $JAVA_OPTS -jar "$product/plugins/org.eclipse.equinox.launcher.jar" \
    -data "${EVENTS_WORKSPACE:-$HOME/events-workspace}" -consoleLog "$@"
