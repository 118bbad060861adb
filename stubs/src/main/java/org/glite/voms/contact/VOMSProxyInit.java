/*
 * Stand-in for the gLite VOMS Java API (no registry serves it): asks the VOMS servers of the
 * vomses files at VOMSES_LOCATION for attribute certificates with voms-api-java, trusting the CA
 * directory at CADIR, and puts them into a new RFC 3820 proxy signed by the given credential.
 */
package org.glite.voms.contact;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.globus.gsi.GlobusCredential;
import org.italiangrid.voms.VOMSError;
import org.italiangrid.voms.request.VOMSACRequest;
import org.italiangrid.voms.request.VOMSErrorMessage;
import org.italiangrid.voms.request.VOMSRequestListener;
import org.italiangrid.voms.request.VOMSServerInfo;
import org.italiangrid.voms.request.VOMSWarningMessage;
import org.italiangrid.voms.request.impl.DefaultVOMSACRequest;
import org.italiangrid.voms.request.impl.DefaultVOMSACService;

import eu.emi.security.authn.x509.NamespaceCheckingMode;
import eu.emi.security.authn.x509.impl.KeyAndCertCredential;
import eu.emi.security.authn.x509.impl.OpensslCertChainValidator;
import eu.emi.security.authn.x509.impl.ValidatorParams;
import eu.emi.security.authn.x509.proxy.ProxyCertificate;
import eu.emi.security.authn.x509.proxy.ProxyCertificateOptions;
import eu.emi.security.authn.x509.proxy.ProxyGenerator;

/**
 * Gets one VOMS attribute certificate per request from the servers listed in the vomses files at
 * the VOMSES_LOCATION system property, checking them against the CA directory named by CADIR. It
 * then signs a new proxy with the credential's private key that carries every certificate, using
 * the lifetime set beforehand. A request that yields no certificate throws with every failure and
 * error message gathered so far; warnings are dropped.
 */
public class VOMSProxyInit {

    private final GlobusCredential credential;
    private int proxyLifetime;

    protected VOMSProxyInit(GlobusCredential credential) {
        this.credential = credential;
    }

    public static VOMSProxyInit instance(GlobusCredential credential) {
        return new VOMSProxyInit(credential);
    }

    public void setProxyLifetime(int seconds) {
        proxyLifetime = seconds;
    }

    public GlobusCredential getVomsProxy(List<VOMSRequestOptions> requests) throws Exception {
        X509Certificate[] chain = credential.getCertificateChain();
        KeyAndCertCredential client = new KeyAndCertCredential(credential.getPrivateKey(), chain);
        OpensslCertChainValidator validator = new OpensslCertChainValidator(System.getProperty("CADIR"),
                true, NamespaceCheckingMode.EUGRIDPMA_GLOBUS, -1, new ValidatorParams());
        final StringBuilder errors = new StringBuilder();
        DefaultVOMSACService service = new DefaultVOMSACService.Builder(validator)
                .vomsesLocations(Collections.singletonList(System.getProperty("VOMSES_LOCATION")))
                .requestListener(new VOMSRequestListener() {

                    public void notifyVOMSRequestStart(VOMSACRequest request, VOMSServerInfo si) {
                    }

                    public void notifyVOMSRequestSuccess(VOMSACRequest request, VOMSServerInfo si) {
                    }

                    public void notifyVOMSRequestFailure(VOMSACRequest request, VOMSServerInfo si, Throwable e) {
                        if (e != null) {
                            errors.append(e.getMessage()).append('\n');
                        }
                    }

                    public void notifyErrorsInVOMSReponse(VOMSACRequest request, VOMSServerInfo si, VOMSErrorMessage[] messages) {
                        for (VOMSErrorMessage message : messages) {
                            errors.append(message.getMessage()).append('\n');
                        }
                    }

                    public void notifyWarningsInVOMSResponse(VOMSACRequest request, VOMSServerInfo si, VOMSWarningMessage[] messages) {
                    }
                }).build();

        List<AttributeCertificate> acs = new ArrayList<AttributeCertificate>();
        try {
            for (VOMSRequestOptions options : requests) {
                AttributeCertificate ac = service.getVOMSAttributeCertificate(client,
                        new DefaultVOMSACRequest.Builder(options.voName).fqans(options.fqans).lifetime(options.lifetime).build());
                if (ac == null) {
                    throw new VOMSError("No attribute certificate for VO " + options.voName + ": " + errors);
                }
                acs.add(ac);
            }
        } finally {
            validator.dispose();
        }

        ProxyCertificateOptions proxyOptions = new ProxyCertificateOptions(chain);
        proxyOptions.setLifetime(proxyLifetime);
        proxyOptions.setAttributeCertificates(acs.toArray(new AttributeCertificate[acs.size()]));
        ProxyCertificate proxy = ProxyGenerator.generate(proxyOptions, credential.getPrivateKey());
        return new GlobusCredential(proxy.getPrivateKey(), proxy.getCertificateChain());
    }
}
