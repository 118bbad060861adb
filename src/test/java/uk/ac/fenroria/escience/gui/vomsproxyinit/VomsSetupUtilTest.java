/*
 * Checks how VomsSetupUtil finds, checks and creates VOMS locations under a home directory that
 * each test starts empty. Before each test, the tree under VomsSetupUtil.HOME is deleted and the
 * directory is recreated. write and mkdirs then build files and directories relative to it. Tests
 * create candidate locations one at a time and assert the path returned after each step, so the
 * order of steps inside a test encodes the precedence under test. System properties set here are
 * not reset afterwards and stay set for later tests in the same JVM.
 */
package uk.ac.fenroria.escience.gui.vomsproxyinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

/** Runs with user.home in target/home (surefire's argLine). */
public class VomsSetupUtilTest {

    private final File home = new File(VomsSetupUtil.HOME);

    @Before
    public void emptyHome() throws IOException {
        if (home.exists()) {
            try (Stream<Path> paths = Files.walk(home.toPath())) {
                // Reverse order puts each child before its parent, so directories are already
                // empty when File.delete reaches them; failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        home.mkdirs();
    }

    private File write(String path, String text) throws IOException {
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        // Uses the platform default charset; the test texts are ASCII only.
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private String mkdirs(String path) {
        File f = new File(home, path);
        f.mkdirs();
        return f.getAbsolutePath();
    }

    @Test
    public void setsSystemPropertiesOrRejectsFirstBadDirectory() {
        String voms = mkdirs("voms"), vomses = mkdirs("vomses"), ca = mkdirs("ca");
        VomsSetupUtil.setVomsProxyInitSystemProperties(voms, vomses, ca);
        assertEquals(voms, System.getProperty("VOMSDIR"));
        assertEquals(vomses, System.getProperty("VOMSES_LOCATION"));
        assertEquals(ca, System.getProperty("CADIR"));
        // The CA directory is expected under both CADIR and X509_CERT_DIR.
        assertEquals(ca, System.getProperty("X509_CERT_DIR"));

        // Each row holds the VOMS, vomses and CA arguments and the expected message. The second
        // row breaks both the vomses and CA paths but expects the vomses message, so vomses must
        // be checked before the CA directory. The first row shows null counts as invalid.
        String[][] bad = {{null, vomses, ca, "Invalid Voms Directory"},
            {voms, voms + "/missing", ca + "/missing", "Invalid Vomses Directory"},
            {voms, vomses, null, "Invalid CA Directory"}};
        for (String[] b : bad) {
            try {
                VomsSetupUtil.setVomsProxyInitSystemProperties(b[0], b[1], b[2]);
                fail(b[3]);
            } catch (IllegalArgumentException e) {
                assertEquals(b[3], e.getMessage());
            }
        }
    }

    @Test
    public void findsVomsLocationsInDocumentedOrder() throws IOException {
        // With an empty home, neither cog.properties nor a profiles file exists, and both lookups
        // give null.
        assertNull(VomsSetupUtil.getCogProperties());
        assertNull(VomsSetupUtil.getVOMS_PROFILE_FILE_PATH_LOCATION());

        String globusVomsdir = mkdirs(".globus/vomsdir");
        // .globus/vomsdir is used while it is the only candidate; once .glite/vomsdir also exists,
        // the .glite one wins.
        assertEquals(globusVomsdir, VomsSetupUtil.getVOMSDIR_LOCATION());
        String gliteVomsdir = mkdirs(".glite/vomsdir");
        assertEquals(gliteVomsdir, VomsSetupUtil.getVOMSDIR_LOCATION());

        String globusVomses = mkdirs(".globus/vomses");
        assertEquals(globusVomses, VomsSetupUtil.getVOMSES_LOCATION());
        write(".glite/vomses", "");
        // A plain file .glite/vomses beats the .globus/vomses directory and is answered with its
        // parent directory, .glite, not the file itself.
        assertEquals(new File(home, ".glite").getAbsolutePath(), VomsSetupUtil.getVOMSES_LOCATION());

        write(".glite/vomsprofiles.properties", "");
        assertEquals(new File(home, ".glite/vomsprofiles.properties").getAbsolutePath(), VomsSetupUtil.getVOMS_PROFILE_FILE_PATH_LOCATION());
        File globusProfiles = write(".globus/vomsprofiles.properties", "");
        // Profiles take the other precedence: .glite is found alone, but .globus wins once both
        // exist.
        assertEquals(globusProfiles.getAbsolutePath(), VomsSetupUtil.getVOMS_PROFILE_FILE_PATH_LOCATION());

        File profiles = write("profiles", "");
        // The cog.properties keys vomsprofiles, voms_dir and vomses_dir override the home lookups.
        // vomses_dir points at a directory that is never created, to show that value is not
        // checked for existence.
        write(".globus/cog.properties", "vomsprofiles=" + profiles + "\nvoms_dir=" + globusVomsdir + "\nvomses_dir=" + home + "/unchecked\n");
        assertEquals(globusVomsdir, VomsSetupUtil.getCogProperties().getProperty("voms_dir"));
        assertEquals(profiles.getAbsolutePath(), VomsSetupUtil.getVOMS_PROFILE_FILE_PATH_LOCATION());
        // voms_dir beats the existing .glite/vomsdir, so the cog setting outranks the home
        // precedence.
        assertEquals(globusVomsdir, VomsSetupUtil.getVOMSDIR_LOCATION());
        assertEquals(home + "/unchecked", VomsSetupUtil.getVOMSES_LOCATION());
    }

    @Test
    public void findsProxyFileAndCaDirThroughCogProperties() {
        System.setProperty("X509_USER_PROXY", "/grid/proxy");
        System.setProperty("X509_CERT_DIR", "/grid/certificates");
        // Both values come back as given, although neither path exists.
        assertEquals("/grid/proxy", VomsSetupUtil.getProxyFile());
        assertEquals("/grid/certificates", VomsSetupUtil.getCaDirPath());
    }

    @Test
    public void createsUserVomsDirectoriesUnlessGliteIsAFile() throws IOException {
        assertEquals(new File(home, ".glite/vomses").getAbsolutePath(), VomsSetupUtil.createUserVOMSES_Directory());
        assertEquals(new File(home, ".glite/voms").getAbsolutePath(), VomsSetupUtil.createUserVOMS_Directory());
        // Both calls return the absolute paths of directories under .glite and leave those
        // directories created.
        assertTrue(new File(home, ".glite/vomses").isDirectory() && new File(home, ".glite/voms").isDirectory());

        emptyHome();
        write(".glite", "");
        // When .glite is a plain file, neither directory can be made, and both calls give null
        // instead of throwing.
        assertNull(VomsSetupUtil.createUserVOMSES_Directory());
        assertNull(VomsSetupUtil.createUserVOMS_Directory());
    }

    @Test
    public void readsVomsesFileEntries() throws IOException {
        // The fields per line are alias, host, port, server DN and VO name, each in double quotes.
        // Comment lines starting with # and blank lines yield no entry, so two data lines give two
        // entries.
        File vomses = write("vomses", "# test VOs\n\n"
                + "\"testvo\" \"localhost\" \"15000\" \"/C=UK/O=Test/CN=localhost\" \"testvo\"\n"
                + "\"alias\" \"voms.example.org\" \"15001\" \"/C=UK/O=Test/CN=voms.example.org\" \"othervo\"\n");
        VoWrapper[] vos = VomsSetupUtil.readVomsesFile(vomses);
        assertEquals(2, vos.length);
        assertEquals("testvo", vos[0].getVoName());
        assertEquals("othervo", vos[1].getVoName());
        assertEquals("alias", vos[1].getAlias());
        assertEquals("voms.example.org", vos[1].getServer());
        assertEquals(15001, vos[1].getServerPort());

        write("vomses", "\"testvo\" \"localhost\" \"15000\" \"/C=UK/O=Test/CN=localhost\"\n");
        try {
            VomsSetupUtil.readVomsesFile(vomses);
            fail("four fields");
        } catch (IOException e) {
            // A line with four fields fails the whole read, and the message names the file.
            assertEquals("Invalid number of tokens in file vomses", e.getMessage());
        }
    }
}
