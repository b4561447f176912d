#!/bin/sh
# Starts the RUM agent from its home folder (the folder this script is in).
# The classpath is lib/ under this folder, or the build's target/classes and target/lib next to it.
cd "$(dirname "$0")" || exit 1
CP="lib/*:../classes:../lib/*"
exec java $JAVA_OPTS -Dserver.home=. -cp "$CP" com.calvodex.appmanager.rum.server.startup.StartServer "$@"
