/*
 * Stand-in for the gLite VOMS Java API (no registry serves it): finds the VOMS attribute
 * certificates of a certificate chain with voms-api-java's DefaultVOMSACParser.
 */
package org.glite.voms;

import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Vector;

import org.italiangrid.voms.ac.impl.DefaultVOMSACParser;

public class VOMSValidator {

    /**
     * @return a Vector of VOMSAttribute, one per attribute certificate in the chain
     * @throws ParseException if the chain's VOMS extension cannot be read
     */
    public static Vector<VOMSAttribute> parse(X509Certificate[] chain) throws ParseException {
        Vector<VOMSAttribute> attributes = new Vector<VOMSAttribute>();
        try {
            for (org.italiangrid.voms.VOMSAttribute attribute : new DefaultVOMSACParser().parse(chain)) {
                attributes.add(new VOMSAttribute(attribute));
            }
        } catch (RuntimeException e) {
            ParseException pe = new ParseException(String.valueOf(e.getMessage()), 0);
            pe.initCause(e);
            throw pe;
        }
        return attributes;
    }
}
