package uk.ac.fenroria.escience.gui.vomsproxyinit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.globus.common.CoGProperties;

/**
 * Static helpers that locate or create the VOMS, vomses and CA directories and read vomses files.
 * Each lookup returns the first match in a fixed order, or null when nothing matches.
 */
public class VomsSetupUtil {

    /**
     * These are read once at class load, so later changes to the system properties are not seen.
     */
    public static final String HOME = System.getProperty("user.home");
    public static final String TMP  = System.getProperty("java.io.tmpdir");
    private static final String UID = System.getProperty("user.name");
    public static final String DEFAULT_VOMS_PROFILE_FILE_NAME = "vomsprofiles.properties";
    public static final String DEFAULT_VOMS_PROFILE_FILE_PATH = HOME + File.separatorChar + ".globus" + File.separatorChar + DEFAULT_VOMS_PROFILE_FILE_NAME;
    private static final String splitSyntax = "\\x22\\s+\\x22";

    private VomsSetupUtil() {
    }

    /**
     * This static method sets the three needed system properties for the VomsProxyInit object.
     * It checks the directories and if the directories are valid it sets the system properties
     * and returns, otherwise it throws an IllegalArgumentException.
     * 
     * @param vomsDir
     * @param vomsesDir
     * @param caDir
     * @throws IllegalArgumentException if any of the directories are invalid
     */
    public static void setVomsProxyInitSystemProperties(String vomsDir, String vomsesDir, String caDir) throws IllegalArgumentException {

        // The checks run in order and set each property as it passes. If a later directory fails,
        // the earlier properties stay set. Null paths and non-directory paths are both rejected.
        if (vomsDir != null) {
            if (new File(vomsDir).isDirectory()) {
                /* Sets the "VOMSDIR" property to the vomsDir. */
                System.setProperty("VOMSDIR", vomsDir);
            } else {
                throw new IllegalArgumentException("Invalid Voms Directory");
            }
        } else {
            throw new IllegalArgumentException("Invalid Voms Directory");
        }

        if (vomsesDir != null) {
            if (new File(vomsesDir).isDirectory()) {
                /* Sets the "VOMSES_LOCATION" property to the vomsesDir. */
                System.setProperty("VOMSES_LOCATION", vomsesDir);
            } else {
                throw new IllegalArgumentException("Invalid Vomses Directory");
            }
        } else {
            throw new IllegalArgumentException("Invalid Vomses Directory");
        }

        // CADIR and X509_CERT_DIR are always set to the same path.
        if (caDir != null) {
            if (new File(caDir).isDirectory()) {
                /* Sets the "CADIR" property to the caDir. */
                System.setProperty("CADIR", caDir);

                //set other property certificates location:
                System.setProperty("X509_CERT_DIR", caDir);

            } else {
                throw new IllegalArgumentException("Invalid CA Directory");
            }
        } else {
            throw new IllegalArgumentException("Invalid CA Directory");
        }
    }

    /**
     * Returns the "cog.properties" file as a Properties Object
     * @return Properties object representing the File cog.properties
     */
    public static Properties getCogProperties() {
        /* See if the cog.properties file exists in the $HOME/.globus directory. */
        File f = new File(HOME, ".globus");
        // Returns null unless ~/.globus/cog.properties is a readable file. If loading fails, the
        // error is logged and the possibly empty Properties is still returned rather than null.
        if (f.exists() && f.isDirectory() && f.canRead()) {
            /* The $HOME/.globus directory exists so try to open the cog.properties file. */
            f = new File(f, "cog.properties");
            if (f.exists() && f.canRead() && f.isFile()) {
                Properties cogProps = new Properties();
                try (FileInputStream in = new FileInputStream(f)) {
                    cogProps.load(in);
                } catch (IOException ex) {
                    Logger.getLogger(VomsSetupUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
                return cogProps;
            }
        }
        return null;
    }

    /**
     * 
     * @return String representing path to the cogs proxyfile
     */
    public static String getProxyFile() {
        CoGProperties props = CoGProperties.getDefault();
        return props.getProxyFile();
    }

    /**
     * 
     * @return Returns the CA certificate directory as an absolute file path or explicitly by dir paths
     */
    public static String getCaDirPath() {
        CoGProperties props = CoGProperties.getDefault();
        return props.getCaCertLocations();
    }

    /**
     * Search order is the "vomsprofiles" entry in cog.properties, then
     * DEFAULT_VOMS_PROFILE_FILE_PATH, then ~/.glite/vomsprofiles.properties, then
     * ~/.globus/vomsprofiles.properties. Returns null if none of these is an existing file.
     */
    public static String getVOMS_PROFILE_FILE_PATH_LOCATION() {

        /*
         * Check the "cog.properties" file first. It may be set there.
         */
        Properties cogProps = getCogProperties();
        if (cogProps != null) {
            // A cog.properties entry naming a missing file falls through to the next step instead
            // of failing.
            if (cogProps.getProperty("vomsprofiles") != null) {
                File f = new File(cogProps.getProperty("vomsprofiles"));
                if (f.exists() && f.isFile()) {
                    return f.getAbsolutePath();
                }
            }
        }

        //Step 2. user specific
        File f = new File(DEFAULT_VOMS_PROFILE_FILE_PATH);

        if (f.exists() && f.isFile()) {
            return f.getAbsolutePath();
        }

        //Step 3. glite "explicitly"
        f = new File(HOME, ".glite");
        if (f.exists()) {
            f = new File(f, DEFAULT_VOMS_PROFILE_FILE_NAME);
            if (f.exists() && f.isFile()) {
                return f.getAbsolutePath();
            }
        }

        //Step 4. direct user globus dir
        f = new File(HOME, ".globus");
        if (f.exists()) {
            f = new File(f, DEFAULT_VOMS_PROFILE_FILE_NAME);
            if (f.exists() && f.isFile()) {
                return f.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Search order is the cog.properties "voms_dir" entry, then ~/.glite/vomsdir,
     * ~/.globus/vomsdir and /etc/grid-security/vomsdir. Each must be a readable directory.
     */
    public static String getVOMSDIR_LOCATION() {
        Properties cogProps = getCogProperties();
        if (cogProps != null) {
            String user_voms_dir = cogProps.getProperty("voms_dir");
            if (user_voms_dir != null) {
                File f = new File(user_voms_dir);
                if (f.exists() && f.isDirectory() && f.canRead()) {
                    return user_voms_dir;
                }
            }
        }
        File checkVomsDir = new File(HOME, ".glite");
        if (checkVomsDir.exists() && checkVomsDir.isDirectory() && checkVomsDir.canRead()) {
            File certs = new File(checkVomsDir, "vomsdir");
            if (certs.exists() && certs.isDirectory() && certs.canRead()) {
                return certs.getAbsolutePath();
            }
        }



        checkVomsDir = new File(HOME, ".globus");
        if (checkVomsDir.exists() && checkVomsDir.isDirectory() && checkVomsDir.canRead()) {
            File certs = new File(checkVomsDir, "vomsdir");
            if (certs.exists() && certs.isDirectory() && certs.canRead()) {
                return certs.getAbsolutePath();
            }
        }




        // step 2.
        File f = new File("/etc/grid-security/vomsdir");
        if (f.exists() && f.isDirectory() && f.canRead()) {
            return "/etc/grid-security/vomsdir";
        }


        return null;
    }

    public static String getVOMSES_LOCATION() {
        Properties cogProps = getCogProperties();
        if (cogProps != null) {
            String vomses_dir = cogProps.getProperty("vomses_dir");
            if (vomses_dir != null) {
                // Unlike every other source, this value is returned without checking that the path
                // exists.
                return vomses_dir;
            }
        }

        //vomses as a file in the user's glite dir:
        File checkVomsesDir;
        checkVomsesDir = new File(HOME, ".glite");
        if (checkVomsesDir.exists() && checkVomsesDir.isDirectory() && checkVomsesDir.canRead()) {
            File vomses = new File(checkVomsesDir, "vomses");
            if (vomses.exists() && vomses.isFile()) {
                // When vomses is a file its parent directory is returned, and when it is a
                // directory the directory itself is returned. The system location below follows
                // the same rule.
                return checkVomsesDir.getAbsolutePath();
            }
        }


        //legacy:
        checkVomsesDir = new File(HOME, ".glite");
        if (checkVomsesDir.exists() && checkVomsesDir.isDirectory() && checkVomsesDir.canRead()) {
            File vomses = new File(checkVomsesDir, "vomses");
            if (vomses.exists() && vomses.isDirectory()) {
                return vomses.getAbsolutePath();
            }
        }

        checkVomsesDir = new File(HOME, ".globus");
        if (checkVomsesDir.exists() && checkVomsesDir.isDirectory() && checkVomsesDir.canRead()) {
            File vomses = new File(checkVomsesDir, "vomses");
            if (vomses.exists() && vomses.isDirectory() && vomses.canRead()) {
                return vomses.getAbsolutePath();
            }
        }


        //step 2. system-wide vomses location:
        checkVomsesDir = new File("/opt/glite/etc/vomses"); //vomses is a file...
        if (checkVomsesDir.exists() && checkVomsesDir.isFile() && checkVomsesDir.canRead()) {
            return checkVomsesDir.getParent();
        }

        checkVomsesDir = new File("/opt/glite/etc/vomses"); //vomses is a directory...
        if (checkVomsesDir.exists() && checkVomsesDir.isDirectory() && checkVomsesDir.canRead()) {
            return checkVomsesDir.getAbsolutePath();
        }


        return null;
    }

    /**
     * This returns the absolute path of the glite/vomses directory created in the users home directory.
     * @return null if this directory doesn't exist and cannot be created
     */
    public static String createUserVOMSES_Directory() {
        // Creates one level at a time and reuses directories that already exist. Returns null if
        // ~/.glite or its vomses entry exists as a file, or if mkdir fails.
        boolean success = true;
        File gliteDir = new File(HOME, ".glite");

        //Create the path to the file if it doesnt exist
        if (!gliteDir.exists()) {
            success = gliteDir.mkdir();
        }
        if (!success || !gliteDir.isDirectory()) {
            return null;
        }

        //
        //vomses
        //
        File vomses = new File(gliteDir, "vomses");

        if (!vomses.exists()) {
            success = vomses.mkdir();
        }

        if (!success || !vomses.isDirectory()) {
            return null;
        }

        return vomses.getAbsolutePath();
    }

    /**
     * This returns the absolute path of the glite/voms directory created in the user's home directory.
     * @return null if this directory doesn't exist and cannot be created
     */
    public static String createUserVOMS_Directory() {
        // Follows the same rules as createUserVOMSES_Directory, applied to ~/.glite/voms.
        boolean success = true;
        File gliteDir = new File(HOME, ".glite");

        //Create the path to the file if it doesn't exist
        if (!gliteDir.exists()) {
            success = gliteDir.mkdir();
        }
        if (!success || !gliteDir.isDirectory()) {
            return null;
        }

        //
        //voms
        //
        File voms = new File(gliteDir, "voms");

        if (!voms.exists()) {
            success = voms.mkdir();
        }

        if (!success || !voms.isDirectory()) {
            return null;
        }

        return voms.getAbsolutePath();
    }

    /**
     * This is the static method that reads a vomses file given the path and
     * returns a VoWrapper array. This throws a FileNotFoundException if the
     * file doesn't exist, and a IOException if there is a number of token
     * mismatch (i.e. less than 5 or more than 6 tokens) or if there is any
     * other read error.
     *
     * @param vomsesFile
     * @return VoWrapper array
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException if there is a number of token mismatch (i.e.
     * less than 5 or more than 6 tokens) or if there is any other read error.
     */
    public static VoWrapper[] readVomsesFile(File vomsesFile) throws FileNotFoundException, IOException {

        // Returns one VoWrapper per data line, in file order. An empty or all-comment file gives
        // an empty array.
        ArrayList<VoWrapper> vos = new ArrayList<VoWrapper>();
        BufferedReader in = new BufferedReader(new FileReader(vomsesFile));
        try {
            String str;
            while ((str = in.readLine()) != null) {
                // Skips lines that are empty or contain only whitespace.
                if (str.matches("\\s*$")) {
                    continue;
                }
                // A comment needs "#" in the first column. A line such as "  # note" is treated as
                // data.
                if (str.startsWith("#")) {
                    continue;
                }
                String[] tokens = splitLine(str);
                // Any line with fewer than 5 or more than 6 tokens aborts the whole read, and
                // entries already read are dropped.
                if (tokens.length < 5 || tokens.length > 6) {
                    throw new IOException("Invalid number of tokens in file " + vomsesFile.getName());
                } else {
                    VoWrapper vowrapper = new VoWrapper(tokens[4].trim(), tokens[0].trim());
                    vowrapper.setServer(tokens[1]);
                    // A non-numeric port throws NumberFormatException, which is not an
                    // IOException.
                    vowrapper.setServerPort(Integer.valueOf(tokens[2]));
                    vos.add(vowrapper);
                }
            }
        } finally {
            // Closes the reader on every path, including when a token error is thrown.
            in.close();
        }
        return vos.toArray(new VoWrapper[vos.size()]);
    }

    /**
     * Every double and single quote is stripped from each token after splitting.
     */
    private static String[] splitLine(String line) {
        String[] tokens = line.split(splitSyntax);
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].replaceAll("\"", "");
            tokens[i] = tokens[i].replaceAll("'", "");
        }
        return tokens;
    }
}
