#!/usr/bin/env bash
# Stand-in for the ProID+Q smart card: SoftHSM2, a real PKCS#11 token in software, linked at the
# card library's fixed path, with one fresh token at slot 0 (what the SunPKCS11 config asks for).
# Each run gives a new, empty token; the PINs are those of the card used in the tests and README.
#   SOFTHSM2_CONF  config of the stand-in (default: target/softhsm/softhsm2.conf); the program needs
#                  the same value in its environment
#   CARD_PIN       user PIN (default 1234)
set -euo pipefail
conf="${SOFTHSM2_CONF:-$PWD/target/softhsm/softhsm2.conf}"
export SOFTHSM2_CONF="$conf"

if ! command -v softhsm2-util >/dev/null; then
  apt-get update -q && apt-get install -y -q softhsm2
fi
lib=$(ls /usr/lib/*/softhsm/libsofthsm2.so | head -n 1)
mkdir -p /usr/lib/x86_64-linux-gnu
ln -sf "$lib" /usr/lib/x86_64-linux-gnu/libproidqcm11.so

tokens="$(dirname "$conf")/tokens"
rm -rf "$tokens"
mkdir -p "$tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$tokens" > "$conf"
softhsm2-util --init-token --free --label "ProID+Q" --so-pin 87654321 --pin "${CARD_PIN:-1234}" >/dev/null

# SoftHSM takes the slot id from the token's serial: serial 0 puts the token at slot 0
token=$(ls -d "$tokens"/*/)
serial=$(basename "$token" | tr -d '-' | tail -c 17)
perl -0777 -pi -e "s/$serial/0000000000000000/g" "$token/token.object"
echo "SOFTHSM2_CONF=$conf"
