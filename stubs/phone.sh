#!/usr/bin/env bash
# Starts the stand-in devices, then the phone program in MicroEmulator's phone window:
# the emulated Bluetooth air (BlueCove's emulator), the Bluetooth GPS receiver stand-in, the NMEA
# feeder on serial port 0 (local TCP port 4800), and MicroEmulator with the MIDlet. The stand-ins
# end with the phone window. The tracking server and the PC sync peer are started by hand in a
# terminal of their own (README), since they take typed commands.
set -eu
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
pids=""
trap 'kill $pids 2>/dev/null' EXIT
java -cp "$CP" -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties com.intel.bluetooth.rmi.Server &
pids="$pids $!"
sleep 2
java -Dbluecove.stack=emulator -cp "$CP" unnamed.BluetoothGpsStub < /dev/null &
pids="$pids $!"
java -cp "$CP" org.microemu.cldc.comm.NmeaFeeder &
pids="$pids $!"
java -Dbluecove.stack=emulator -cp "$CP" org.microemu.app.Main --appclassloader system net.sourceforge.bravazo.mobile.Bravazo
