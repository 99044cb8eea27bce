/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.artifact;

import edu.internet2.middleware.shibboleth.common.ServiceProvider;

import org.opensaml.SAMLAssertion;
import org.opensaml.artifact.Artifact;

/**
 * An assertion issued by artifact, and the service provider it is meant for.
 */
public class ArtifactMapping {

    /** The assertion. */
    private SAMLAssertion assertion;

    /** ID of the service provider. */
    private String serviceProviderId;

    /**
     * Unlike the IdP's class, this stub keeps neither the artifact nor an expiry time.
     */
    public ArtifactMapping(Artifact artifact, SAMLAssertion assertion, ServiceProvider sp) {
        this.assertion = assertion;
        serviceProviderId = sp.getProviderId();
    }

    public SAMLAssertion getAssertion() {
        return assertion;
    }

    public String getServiceProviderId() {
        return serviceProviderId;
    }
}
