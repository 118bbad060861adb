/*
 * Stand-in for the gLite VOMS Java API (no registry serves it): what the library reads of one
 * VOMS attribute certificate, taken from voms-api-java's parsed attribute.
 */
package org.glite.voms;

import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class VOMSAttribute {

    private final org.italiangrid.voms.VOMSAttribute attribute;

    VOMSAttribute(org.italiangrid.voms.VOMSAttribute attribute) {
        this.attribute = attribute;
    }

    public String getVO() {
        return attribute.getVO();
    }

    public X500Principal getHolder() {
        return attribute.getHolder();
    }

    public X500Principal getIssuer() {
        return attribute.getIssuer();
    }

    public List<String> getListOfFQAN() {
        return attribute.getFQANs();
    }

    public Date getNotAfter() {
        return attribute.getNotAfter();
    }

    public String getHost() {
        return attribute.getHost();
    }

    public int getPort() {
        return attribute.getPort();
    }
}
