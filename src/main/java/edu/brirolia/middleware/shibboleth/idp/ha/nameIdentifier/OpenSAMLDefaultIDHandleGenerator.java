package edu.brirolia.middleware.shibboleth.idp.ha.nameIdentifier;

import edu.internet2.middleware.shibboleth.common.IdentityProvider;
import edu.internet2.middleware.shibboleth.common.NameIdentifierMappingException;
import edu.internet2.middleware.shibboleth.common.ServiceProvider;

import java.security.Principal;

import org.opensaml.SAMLConfig;
import org.opensaml.SAMLException;
import org.w3c.dom.Element;

/**
 * Leverages OpenSAML's default ID provider to create handles.
 * 
 */
public class OpenSAMLDefaultIDHandleGenerator implements HandleGenerator {

    /** SAML configuration. */
    private SAMLConfig config;
    
    /**
     * Constructor.
     * 
     */
    public OpenSAMLDefaultIDHandleGenerator() {
        super();
        // The SAML configuration is fetched once; each handle request asks it for its current
        // default ID provider.
        config = SAMLConfig.instance();
    }
    
    /**
     * Configures the generator based on the supplied configuration.
     * 
     * @param config configuration data for the handle generation
     * @throws NameIdentifierMappingException thrown if the generated can 
     *         not be configured from the supplied configuration data
     */
    public void configure(Element config) throws NameIdentifierMappingException {
        //Nothing to do
    }

    /**
     * Generate a handle for the user identified by the supplied principal. 
     * 
     * @param principal principal representing the user
     * @param sProv service provider consuming the handle
     * @param idProv asserting party issuing the handle
     * @throws NameIdentifierMappingException thrown if the handle can not be
     * generated
     * @return generate handle
     */
    public String generateHandle(Principal principal, ServiceProvider sProv, 
            IdentityProvider idProv) throws NameIdentifierMappingException {
        try {           
            // The principal and both providers are ignored. The handle is an opaque value
            // unrelated to the user, and only the caller's cache links it to a principal.
            return this.config.getDefaultIDProvider().getIdentifier();
        } catch (SAMLException e) {
            // Only the exception's string form goes into the message; no cause is attached.
            throw new NameIdentifierMappingException("Unable to generate handle: " + e);
        }
    }
}
