/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common;

/**
 * A principal and a name identifier could not be mapped to each other.
 */
public class NameIdentifierMappingException extends Exception {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    public NameIdentifierMappingException(String message) {
        super(message);
    }
}
