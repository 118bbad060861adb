/*
 * Runs on its own thread to turn an existing proxy credential into a VOMS proxy. It asks for
 * attribute certificates for a list of "vo:fqan" entries and keeps the existing proxy's remaining
 * lifetime. Either the list or the init client of the VOMS library does the request. The caller
 * starts the thread, polls isDone, and then reads either getProxy or getException.
 */
package uk.ac.fenroria.escience.gui.vomsproxyinit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.glite.voms.contact.VOMSProxyInit;
import org.glite.voms.contact.VOMSProxyList;
import org.glite.voms.contact.VOMSRequestOptions;
import org.globus.gsi.GlobusCredential;

public class VomsProxyInitNoRegenTask extends Thread {

    /**
     * Both patterns are case-insensitive, so "/role=null" is stripped as well as "/Role=NULL".
     */
    private final Pattern nullCapabilityPattern = Pattern.compile("/Capability=NULL", Pattern.CASE_INSENSITIVE);
    private final Pattern nullRolePattern = Pattern.compile("/Role=NULL", Pattern.CASE_INSENSITIVE);
    /**
     * Set to true on success and on failure alike, and only after the proxy or the exception has
     * been stored.
     */
    private volatile boolean done = false;
    private Throwable exception = null;
    private boolean cancel = false;
    private GlobusCredential vomsProxy = null;
    private GlobusCredential noRegenProxy = null;
    private String[] voFQANs;
    /**
     * When true the request goes through VOMSProxyList, and when false through VOMSProxyInit.
     */
    private boolean doVomsProxyList;
    private int acLifeSecs;

    VomsProxyInitNoRegenTask(GlobusCredential existingProxy, String[] voFQANs, boolean doVomsProxyList, int acLifetimeSecs) {
        this.voFQANs = voFQANs;
        this.doVomsProxyList = doVomsProxyList;
        noRegenProxy = existingProxy;
        acLifeSecs = acLifetimeSecs;
    }

    synchronized public boolean isDone() {
        return done;
    }

    synchronized public void cancel() {
        cancel = true;
    }

    synchronized public boolean isCancelled() {
        return cancel;
    }

    synchronized public Throwable getException() {
        return exception;
    }

    synchronized public GlobusCredential getProxy() {
        return vomsProxy;
    }

    @Override
    public void run() {
        try {
            // This sets a JVM-wide system property before either client is built, so it also
            // affects other code running in the same process.
            System.setProperty("org.globus.gsi.version", "2");
            if (doVomsProxyList) {
                VOMSProxyList vomsProxyList = VOMSProxyList.instance(noRegenProxy);
                // The new proxy's lifetime is the existing proxy's remaining seconds, cast to int.
                vomsProxyList.setProxyLifetime((int) noRegenProxy.getTimeLeft());
                vomsProxy = vomsProxyList.getVomsProxy(getVOMSRequestOptions(this.voFQANs));
            } else {
                System.out.println("vomsdir: " + System.getProperty("VOMSDIR"));
                System.out.println("vomsesdir: " + System.getProperty("VOMSES_LOCATION"));
                System.out.println("cadir: " + System.getProperty("CADIR"));
                VOMSProxyInit vomsProxyInit = VOMSProxyInit.instance(noRegenProxy);
                vomsProxyInit.setProxyLifetime((int) noRegenProxy.getTimeLeft());
                vomsProxy = vomsProxyInit.getVomsProxy(getVOMSRequestOptions(this.voFQANs));
            }

            done = true;

        } catch (Throwable e) {
            e.printStackTrace();
            exception = e;
            done = true;
        }
    }

    /**
     * Groups the entries by VO name so that each VO gets one request holding all of its FQANs. For
     * example, "cms:/cms/Role=lcgadmin", "cms:/cms" and "atlas" give two options: cms with two
     * FQANs, and atlas with none. An entry that holds more than one colon is rejected. The list
     * follows HashMap order, not input order.
     */
    private List<VOMSRequestOptions> getVOMSRequestOptions(String vo_fqans[]) {
        HashMap<String, VOMSRequestOptions> options = new HashMap<String, VOMSRequestOptions>(0);
        for (int i = 0; i < vo_fqans.length; i++) {
            String opts[] = vo_fqans[i].split(":");

            if (opts.length == 0 || opts.length > 2) {
                throw new IllegalArgumentException("Voms FQANs must be specified according to the <voName>:<fqan> syntax (e.g., cms:/cms/Role=lcgadmin).");
            }
            String voName = opts[0];
            VOMSRequestOptions vro = null;
            if (options.containsKey(voName)) {
                vro = options.get(voName);
            } else {
                vro = new VOMSRequestOptions();
                vro.setVoName(voName);
                options.put(voName, vro);
            }
            if (opts.length == 2) {

                String fqan = removeNullCapabilityNullRole(opts[1]);
                vro.addFQAN(fqan);
            }
            // This is reset on every entry, but always to the same attribute-certificate lifetime
            // in seconds.
            vro.setLifetime(this.acLifeSecs);
        }
        return new ArrayList<VOMSRequestOptions>(options.values());
    }

    /**
     * Remove unnecessary string parts: /Capability=NULL or /Role=NULL
     * @return sanitised fqan
     */
    private String removeNullCapabilityNullRole(String fqan) {
        // A null FQAN is returned unchanged. Otherwise "/cms/Role=NULL/Capability=NULL" becomes
        // "/cms".
        if (fqan != null) {
            fqan = fqan.trim();
            fqan = nullCapabilityPattern.matcher(fqan).replaceAll("");
            fqan = nullRolePattern.matcher(fqan).replaceAll("");
        }
        return fqan;
    }
}
