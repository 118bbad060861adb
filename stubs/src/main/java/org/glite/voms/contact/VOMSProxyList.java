/*
 * Stand-in for the gLite VOMS Java API (no registry serves it): the same requests as
 * VOMSProxyInit.
 */
package org.glite.voms.contact;

import org.globus.gsi.GlobusCredential;

public class VOMSProxyList extends VOMSProxyInit {

    private VOMSProxyList(GlobusCredential credential) {
        super(credential);
    }

    public static VOMSProxyList instance(GlobusCredential credential) {
        return new VOMSProxyList(credential);
    }
}
