/*
 * Sets up one grid for the whole class. It picks a free port, runs the make-test-grid script into
 * target/grid, starts VomsServer on that port in a daemon thread and points the VOMS system
 * properties at the grid's home directories. Tests flatten a VomsProxyInfoPanel's component tree
 * into strings, with the text area's text first and the label texts after it. They run
 * VomsProxyInitNoRegenTask against the server, polling until it reports done. The script must exit
 * 0 and leave proxy, host.pem, host.key, certificates and home/.glite under the grid directory,
 * since every test reads them.
 */
package uk.ac.fenroria.escience.gui.vomsproxyinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.globus.gsi.GlobusCredential;
import org.junit.BeforeClass;
import org.junit.Test;

import vomsserver.VomsServer;

/** The proxy panel and the VOMS task, on a test grid from stubs/make-test-grid.sh and the stand-in VOMS server. */
public class VomsProxyTest {

    private static final File grid = new File("target/grid").getAbsoluteFile();
    private static final String proxyFile = grid + "/proxy";
    private static int port;

    @BeforeClass
    public static void startGridAndServer() throws Exception {
        // Port 0 makes the system choose a free port; the socket is closed again so that
        // VomsServer can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        grid.mkdirs();
        // inheritIO sends the script's output to the test log, and a non-zero exit fails the whole
        // class before the server starts.
        assertEquals(0, new ProcessBuilder("bash", "stubs/make-test-grid.sh", grid.getPath(), "" + port).inheritIO().start().waitFor());
        Thread server = new Thread(() -> {
            try {
                VomsServer.main(new String[] {"" + port, "testvo", grid + "/host.pem", grid + "/host.key", grid + "/certificates"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // VomsServer.main loops forever on accept, so a daemon thread is needed to let the JVM
        // exit after the tests.
        server.setDaemon(true);
        server.start();
        // Waits up to 100 tries of 100 ms for the port to accept a TCP connection. The plain probe
        // fails the TLS handshake on the server side, which only logs it and keeps serving. If the
        // server never comes up, the loop just ends and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Set once for all tests; the VOMS request code reads CADIR and VOMSES_LOCATION from these
        // system properties.
        VomsSetupUtil.setVomsProxyInitSystemProperties(grid + "/home/.glite/vomsdir", grid + "/home/.glite/vomses", grid + "/certificates");
    }

    /** The texts of the panel's labels, then of its text area. */
    private static List<String> texts(Container c, List<String> texts) {
        // JLabel and JTextArea are Containers themselves, so they are matched before the generic
        // branch and their children are not walked. Labels keep traversal order, while the text
        // area is inserted at index 0 so it comes first when the panel has one.
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof JTextArea) {
                texts.add(0, ((JTextArea) child).getText());
            } else if (child instanceof Container) {
                texts(((Container) child), texts);
            }
        }
        return texts;
    }

    private static VomsProxyInitNoRegenTask run(GlobusCredential proxy, boolean list, String... fqans) throws InterruptedException {
        VomsProxyInitNoRegenTask task = new VomsProxyInitNoRegenTask(proxy, fqans, list, 3600);
        task.start();
        // Polls for at most 600 × 100 ms, about 60 s, so a hung task fails the assertion instead
        // of blocking the run.
        for (int i = 0; i < 600 && !task.isDone(); i++) {
            Thread.sleep(100);
        }
        assertTrue(task.isDone());
        return task;
    }

    @Test
    public void panelShowsProxyOrNoProxy() throws Exception {
        List<String> texts = texts(new VomsProxyInfoPanel(new GlobusCredential(proxyFile), proxyFile), new ArrayList<String>());
        // The grid's plain proxy carries no VOMS attributes, so the text area is expected empty.
        assertEquals("", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(List.of("C=UK,O=Test,CN=Test User,CN=4242", "C=UK,O=Test,CN=Test User",
                "/C=UK/O=Test/CN=Test User", "GT4 RFC 3820 compliant impersonation proxy (18)", "2048 bits", proxyFile)));
        // The time-left label must read hours:minutes:seconds with at least two hour digits, e.g.
        // 11:59:58.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d{2,}:[0-5]\\d:[0-5]\\d")));

        texts = texts(new VomsProxyInfoPanel(null, proxyFile), new ArrayList<String>());
        // With a null proxy, exactly seven labels are expected to read "no proxy".
        assertEquals(7, texts.stream().filter("no proxy"::equals).count());
    }

    @Test
    public void taskAddsVomsAttributesToProxy() throws Exception {
        GlobusCredential existing = new GlobusCredential(proxyFile);
        for (boolean list : new boolean[] {false, true}) {
            // Both values of the list flag must give the same result.
            VomsProxyInitNoRegenTask task = run(existing, list, "testvo:/testvo/grp1", "testvo:/testvo/Role=NULL/Capability=NULL");
            assertNull(task.getException());
            GlobusCredential proxy = task.getProxy();
            // The new proxy must keep within a minute of the existing proxy's time left, so 3600
            // does not shorten the proxy itself.
            assertTrue(Math.abs(existing.getTimeLeft() - proxy.getTimeLeft()) < 60);

            String vomsText = texts(new VomsProxyInfoPanel(proxy, null), new ArrayList<String>()).get(0);
            assertTrue(vomsText, vomsText.startsWith("=== VO testvo extension information ===\nVO : testvo\n"
                    + "Subject : CN=Test User, O=Test, C=UK\nIssuer : CN=localhost, O=Test, C=UK\n"
                    + "attribute : /testvo/grp1\nattribute : /testvo\nValid until : "));
            // Time left 00 or 01 hours fits the 3600 passed to the task; the uri is the host name
            // and port the server writes into the attribute certificate.
            assertTrue(vomsText, vomsText.matches("(?s).*\nTime left : 0[01]:[0-5]\\d:[0-5]\\d\nuri : localhost:" + port + "\n\n"));
        }
    }

    @Test
    public void taskReportsBadSyntaxAndServerErrors() throws Exception {
        GlobusCredential existing = new GlobusCredential(proxyFile);
        // Three colon-separated parts are rejected as syntax: the IllegalArgumentException comes
        // back through getException rather than out of start(), and no proxy is made.
        VomsProxyInitNoRegenTask task = run(existing, false, "a:b:c");
        assertTrue(task.getException() instanceof IllegalArgumentException);
        assertNull(task.getProxy());

        task = run(existing, false, "testvo:/othervo/grp1");
        // The server's error text for an FQAN outside its VO must reach the task's exception
        // message.
        assertTrue(String.valueOf(task.getException()), task.getException().getMessage().contains("/othervo/grp1 is not a group or role of VO testvo"));
        assertNull(task.getProxy());
    }
}
