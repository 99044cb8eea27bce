package edu.brirolia.middleware.shibboleth.idp.ha.nameIdentifier;

import edu.internet2.middleware.shibboleth.common.IdentityProvider;
import edu.internet2.middleware.shibboleth.common.NameIdentifierMappingException;
import edu.internet2.middleware.shibboleth.common.ServiceProvider;

import java.security.Principal;

import org.w3c.dom.Element;

/**
 * Interface for handle generation.
 * 
 */
public interface HandleGenerator {

    /**
     * Configures the generator based on the supplied configuration.
     * 
     * @param config configuration data for the handle generation
     * @throws NameIdentifierMappingException thrown if the generated can 
     *         not be configured from the supplied configuration data
     */
    public void configure(Element config) throws NameIdentifierMappingException;
    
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
            IdentityProvider idProv) throws NameIdentifierMappingException;
}
