/*
 * Stand-in for the gLite VOMS Java API (no registry serves it): what one VO is asked for.
 */
package org.glite.voms.contact;

import java.util.ArrayList;
import java.util.List;

public class VOMSRequestOptions {

    String voName;
    final List<String> fqans = new ArrayList<String>();
    int lifetime;

    public void setVoName(String voName) {
        this.voName = voName;
    }

    public void addFQAN(String fqan) {
        fqans.add(fqan);
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }
}
