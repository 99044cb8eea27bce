/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource found by name on the class path.
 */
public class ShibResource {

    /** Where the resource was found. */
    private URL resource;

    /**
     * Constructor.
     *
     * @param name class path name of the resource, such as "/hashib.properties"
     * @throws ResourceNotAvailableException thrown if the class path holds no such resource
     */
    public ShibResource(String name) throws ResourceNotAvailableException {
        // Only the class path is searched here, through this class's getResource; the IdP's class
        // first tries the name as a URL.
        resource = ShibResource.class.getResource(name);
        if (resource == null) {
            throw new ResourceNotAvailableException("Resource not found on the class path: " + name);
        }
    }

    /**
     * Opens the resource.
     *
     * @return stream over the resource's content
     * @throws IOException thrown if the resource can not be read
     */
    public InputStream getInputStream() throws IOException {
        return resource.openStream();
    }

    /**
     * The named resource is not available.
     */
    public static class ResourceNotAvailableException extends Exception {

        /** Serial version ID. */
        private static final long serialVersionUID = 1L;

        public ResourceNotAvailableException(String message) {
            super(message);
        }
    }
}
