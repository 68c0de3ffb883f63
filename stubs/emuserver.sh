#!/usr/bin/env bash
# Stand-in for the radio and the other phones: starts BlueCove's emulated-stack device server
# (an RMI registry on port 8090 of this machine) that every emulated phone connects to.
# Usage: stubs/emuserver.sh   (after mvn package; needs the jars in the local Maven repository)
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=${M2_REPO:-$HOME/.m2/repository}/net/sf/bluecove
cd "$here"
exec java -cp "$repo/bluecove/2.1.0/bluecove-2.1.0.jar:$repo/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar" com.intel.bluetooth.emu.EmuServer
