/*
 * Stand-in VOMS server for the tests and the README's try-out, not a real VOMS service. It serves
 * one VO on 127.0.0.1 over TLS with client authentication (proxy chains accepted) and answers
 * voms-api-java's request "GET /generate-ac?fqans=...&lifetime=..." with an attribute
 * certificate, signed by the host credential, for the FQANs asked that lie in its VO (its root
 * group always included), or with an error for an FQAN outside it.
 * Usage: VomsServer PORT VO HOSTCERT HOSTKEY CADIR
 */
package vomsserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.italiangrid.voms.VOMSGenericAttribute;
import org.italiangrid.voms.asn1.VOMSACGenerator;

import eu.emi.security.authn.x509.NamespaceCheckingMode;
import eu.emi.security.authn.x509.impl.OpensslCertChainValidator;
import eu.emi.security.authn.x509.impl.PEMCredential;
import eu.emi.security.authn.x509.impl.SocketFactoryCreator;
import eu.emi.security.authn.x509.impl.ValidatorParams;
import eu.emi.security.authn.x509.proxy.ProxyUtils;

public class VomsServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String vo = args[1];
        Security.addProvider(new BouncyCastleProvider());
        PEMCredential host = new PEMCredential(args[3], args[2], null);
        OpensslCertChainValidator validator = new OpensslCertChainValidator(args[4], true,
                NamespaceCheckingMode.EUGRIDPMA_GLOBUS, -1, new ValidatorParams());
        SSLServerSocket server = (SSLServerSocket) SocketFactoryCreator.getServerSocketFactory(host, validator)
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        VOMSACGenerator generator = new VOMSACGenerator(host);
        System.out.println("VOMS stand-in for VO " + vo + " on 127.0.0.1:" + port);
        while (true) {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String target = in.readLine().split(" ")[1];
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                String asked = "";
                int lifetime = 12 * 3600;
                for (String param : target.substring(target.indexOf('?') + 1).split("&")) {
                    String[] pair = param.split("=", 2);
                    String value = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
                    if (pair[0].equals("fqans")) {
                        asked = value;
                    } else if (pair[0].equals("lifetime")) {
                        // The lifetime is used exactly as asked, or 12 hours when absent; a real
                        // VOMS server caps it at its configured maximum.
                        lifetime = Integer.parseInt(value);
                    }
                }
                List<String> fqans = new ArrayList<String>();
                String error = null;
                // Any FQAN under the VO is granted to any client whose chain validates against
                // CADIR, whereas a real VOMS server grants only the groups and roles the user is a
                // member of.
                for (String fqan : asked.split(",")) {
                    if (!fqan.equals("/" + vo) && !fqan.startsWith("/" + vo + "/")) {
                        error = fqan + " is not a group or role of VO " + vo;
                    } else if (!fqans.contains(fqan)) {
                        fqans.add(fqan);
                    }
                }
                if (!fqans.contains("/" + vo)) {
                    fqans.add("/" + vo);
                }
                String body;
                if (error != null) {
                    body = "<voms><error><code>NoSuchAttribute</code><message>" + error + "</message></error></voms>";
                } else {
                    X509Certificate holder = ProxyUtils.getEndUserCertificate(
                            (X509Certificate[]) socket.getSession().getPeerCertificates());
                    Date now = new Date();
                    byte[] ac = generator.generateVOMSAttributeCertificate(fqans,
                            Collections.<VOMSGenericAttribute>emptyList(), Collections.<String>emptyList(), holder,
                            BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + lifetime * 1000L),
                            vo, "localhost", port).getEncoded();
                    body = "<voms><ac>" + Base64.getEncoder().encodeToString(ac) + "</ac></voms>";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(((error == null ? "HTTP/1.1 200 OK" : "HTTP/1.1 403 Forbidden")
                        + "\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
