#!/usr/bin/env bash
# Test-only helper: makes a throwaway test grid with openssl in the folder DIR. Not for real use.
#   certificates/<hash>.0   the test CA (ca.pem, ca.key)
#   user.pem user.key       a user credential, proxy: an RFC 3820 proxy of it (cert, key, user cert)
#   host.pem host.key       a localhost credential for the stand-in VOMS server (VomsServer)
#   home/                   .glite/vomses naming that server at PORT, .glite/vomsdir, .globus/cog.properties
# Usage: make-test-grid.sh DIR [PORT]   (PORT defaults to 15000)
set -euo pipefail
mkdir -p "$1/certificates" "$1/home/.glite/vomses" "$1/home/.glite/vomsdir" "$1/home/.globus"
cd "$1"
rm -f certificates/*.0
port=${2:-15000}

# name subject issuer-cert issuer-key serial extension...; the key in PKCS#1 form for jglobus
sign() {
    local name=$1 subject=$2 cert=$3 key=$4 serial=$5
    shift 5
    printf '%s\n' "$@" > "$name.ext"
    openssl genrsa -traditional -out "$name.key" 2048 2> /dev/null
    openssl req -new -key "$name.key" -subj "$subject" |
        openssl x509 -req -CA "$cert" -CAkey "$key" -set_serial "$serial" -days 30 -extfile "$name.ext" -out "$name.pem" 2> /dev/null
    chmod 600 "$name.key"
}

openssl genrsa -traditional -out ca.key 2048 2> /dev/null
openssl req -x509 -new -key ca.key -subj "/C=UK/O=Test/CN=Test CA" -days 30 -out ca.pem \
    -addext "basicConstraints=critical,CA:true" -addext "keyUsage=critical,keyCertSign,cRLSign"
cp ca.pem "certificates/$(openssl x509 -hash -noout -in ca.pem).0"

sign user "/C=UK/O=Test/CN=Test User" ca.pem ca.key 2 "keyUsage=critical,digitalSignature,keyEncipherment"
sign host "/C=UK/O=Test/CN=localhost" ca.pem ca.key 3 "subjectAltName=DNS:localhost" \
    "keyUsage=critical,digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth,clientAuth"
sign proxy "/C=UK/O=Test/CN=Test User/CN=4242" user.pem user.key 4242 \
    "keyUsage=critical,digitalSignature,keyEncipherment" "proxyCertInfo=critical,language:id-ppl-inheritAll"
cat proxy.pem proxy.key user.pem > proxy
chmod 600 proxy

echo "\"testvo\" \"localhost\" \"$port\" \"/C=UK/O=Test/CN=localhost\" \"testvo\"" > home/.glite/vomses/testvo
printf 'proxy=%s\ncacert=%s\n' "$PWD/proxy" "$PWD/certificates" > home/.globus/cog.properties
