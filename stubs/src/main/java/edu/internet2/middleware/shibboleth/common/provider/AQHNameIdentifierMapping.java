/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common.provider;

import edu.internet2.middleware.shibboleth.common.IdentityProvider;
import edu.internet2.middleware.shibboleth.common.InvalidNameIdentifierException;
import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.internet2.middleware.shibboleth.common.NameIdentifierMappingException;
import edu.internet2.middleware.shibboleth.common.ServiceProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;

import javax.xml.namespace.QName;

import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.w3c.dom.Element;

/**
 * Base of the name mappings that issue attribute query handles, through which the IdP calls them.
 */
public abstract class AQHNameIdentifierMapping {

    /** Format of the identifiers when the configuration names none. */
    private static String DEFAULT_FORMAT = "urn:mace:shibboleth:1.0:nameIdentifier";

    /** SAML status codes for an identifier that can not be resolved. */
    protected QName[] errorCodes = new QName[]{SAMLException.REQUESTER};

    /** Format of the identifiers this mapping issues. */
    private URI format;

    /**
     * Constructor.
     *
     * @param config the mapping's configuration element, whose format attribute names the format
     * @throws NameIdentifierMappingException thrown if the format is not a URI
     */
    public AQHNameIdentifierMapping(Element config) throws NameIdentifierMappingException {
        String formatName = config.getAttribute("format");
        try {
            format = new URI(formatName.length() > 0 ? formatName : DEFAULT_FORMAT);
        } catch (URISyntaxException e) {
            throw new NameIdentifierMappingException("Name mapping format is not a URI: " + formatName);
        }
    }

    public URI getNameIdentifierFormat() {
        return format;
    }

    /**
     * Checks that the identifier was issued by the given IdP.
     *
     * @param nameId identifier presented by a service provider
     * @param idProv the IdP that should have issued it
     * @throws NameIdentifierMappingException thrown if its name qualifier is another's
     */
    protected void verifyQualifier(SAMLNameIdentifier nameId, IdentityProvider idProv)
            throws NameIdentifierMappingException {
        if (!idProv.getProviderId().equals(nameId.getNameQualifier())) {
            throw new NameIdentifierMappingException("The name identifier's qualifier ("
                    + nameId.getNameQualifier() + ") is not this IdP (" + idProv.getProviderId() + ").");
        }
    }

    public abstract SAMLNameIdentifier getNameIdentifier(LocalPrincipal principal, ServiceProvider sProv,
            IdentityProvider idProv) throws NameIdentifierMappingException;

    public abstract Principal getPrincipal(SAMLNameIdentifier nameId, ServiceProvider sProv,
            IdentityProvider idProv) throws NameIdentifierMappingException, InvalidNameIdentifierException;
}
