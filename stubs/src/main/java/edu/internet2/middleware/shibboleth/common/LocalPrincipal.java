/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user of the IdP, replicated to other nodes by the handle mapper.
 */
public class LocalPrincipal implements Principal, Serializable {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    /** The user's name. */
    private String principalName;

    public LocalPrincipal(String principalName) {
        this.principalName = principalName;
    }

    public String getName() {
        return principalName;
    }
}
