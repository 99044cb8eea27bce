/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common;

/**
 * A component could not be configured.
 */
public class ShibbolethConfigurationException extends Exception {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    public ShibbolethConfigurationException(String message) {
        super(message);
    }
}
