#!/usr/bin/env bash
# Stand-in for the radio and the other phones: starts BlueCove's emulated-stack device server
# (an RMI registry on port 8090 of this machine) that every emulated phone connects to.
# Usage: stubs/emuserver.sh   (the jars come from the local Maven repository, or $M2_REPO)
#
# bluecove-emu 2.1.0 has a defect: a device that opens a link to a port on another device drops
# every link it already holds (Device.getConnectionBuffer(long, String) clears its table when it
# finds no match), so a host could keep only one joined phone. The server runs with a copy of
# that class in which that one clear() call is replaced by no-ops.
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=${M2_REPO:-$HOME/.m2/repository}/net/sf/bluecove
emu="$repo/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar"
patched=$(mktemp -d)
(cd "$patched" && jar xf "$emu" com/intel/bluetooth/emu/Device.class)
# aload_0, getfield connections, invokevirtual Hashtable.clear, followed by aload 4, monitorexit
perl -0777 -pi -e 's/\x2a\xb4\x00\x08\xb6\x00\x3d(?=\x19\x04\xc3)/\x00\x00\x00\x00\x00\x00\x00/ or die "Device.class: no such code\n"' "$patched/com/intel/bluetooth/emu/Device.class"
cd "$here"
exec java -cp "$patched:$repo/bluecove/2.1.0/bluecove-2.1.0.jar:$emu" com.intel.bluetooth.emu.EmuServer
