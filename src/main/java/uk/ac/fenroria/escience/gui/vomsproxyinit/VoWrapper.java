package uk.ac.fenroria.escience.gui.vomsproxyinit;

/**
 * One entry of a vomses file: the VO name, its alias and the VOMS server's host and port.
 */
public class VoWrapper {

    private final String voName;
    private final String alias;
    private String server;
    private int serverPort;

    public VoWrapper(String voName, String alias) {
        this.voName = voName;
        this.alias = alias;
    }

    public String getVoName() {
        return voName;
    }

    public String getAlias() {
        return alias;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
}
