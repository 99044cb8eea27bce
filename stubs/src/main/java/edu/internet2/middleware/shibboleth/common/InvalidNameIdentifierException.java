/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common;

import javax.xml.namespace.QName;

/**
 * No principal is associated with a name identifier.
 */
public class InvalidNameIdentifierException extends NameIdentifierMappingException {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     * @param errorCodes SAML status codes for the IdP's error response, which this stand-in does not send
     */
    public InvalidNameIdentifierException(String message, QName[] errorCodes) {
        super(message);
    }
}
