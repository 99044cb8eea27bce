/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.artifact.provider;

import edu.internet2.middleware.shibboleth.artifact.ArtifactMapping;
import edu.internet2.middleware.shibboleth.common.ShibbolethConfigurationException;

import org.opensaml.artifact.Artifact;
import org.w3c.dom.Element;

/**
 * Base of the artifact mappers, through which the IdP stores and recovers assertions.
 */
public abstract class BaseArtifactMapper {

    /**
     * Constructor.
     *
     * @param config the mapper's configuration element
     * @throws ShibbolethConfigurationException thrown if the mapper can not be configured
     */
    public BaseArtifactMapper(Element config) throws ShibbolethConfigurationException {
    }

    public abstract void addAssertionImpl(Artifact artifact, ArtifactMapping mapping);

    public abstract ArtifactMapping recoverAssertion(Artifact artifact);
}
