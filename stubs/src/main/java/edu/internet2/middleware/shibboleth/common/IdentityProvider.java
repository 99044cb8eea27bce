/* Stand-in for the IdP's interface of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common;

/**
 * The asserting party.
 */
public interface IdentityProvider {

    public String getProviderId();
}
