package edu.brirolia.middleware.shibboleth.idp.ha.artifact;

import edu.internet2.middleware.shibboleth.common.ServiceProvider;
import edu.internet2.middleware.shibboleth.xml.Parser;

import java.io.Serializable;
import java.io.StringReader;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Data structure for storing an assertion in the cache.  All DOM objects
 * in OpenSAML are perishables, so cache the assertion as a XML string.
 */
public class AssertionCacheObject implements Serializable {

    /** Serial version ID. */
    private static final long serialVersionUID = -8338467567244734628L;

    /** SAML assertion, stored as a serialized XML string. */
    private String assertionXML;

    /** Service provider ID. */
    private String serviceProviderId;

    /**
     * Constructor.
     *
     * @param assertion assertion to store
     * @param serviceProviderId service provider targeted by this assertion
     * @throws SAMLException thrown of the assertion can not be serialized to a string
     */
    public AssertionCacheObject(SAMLAssertion assertion, String serviceProviderId)
            throws SAMLException {
        super();
        assertionXML = Parser.jaxpSerialize(assertion.toDOM());
        this.serviceProviderId = serviceProviderId;
    }

    /**
     * Reconstructs the SAMLAssertion from its XML input.
     *
     * @return SAMLAssertion from XML string representing the assertion
     * @throws SAMLException thrown if the assertion can not be reconstructed
     */
    public SAMLAssertion getAssertion() throws SAMLException {

        SAMLAssertion assertion = null;

        try {
            StringReader docReader = new StringReader(assertionXML);
            Document assertionDocument = Parser.loadDom(new InputSource(docReader), false);

            // A deep clone of the root element gives SAMLAssertion a full copy of the assertion
            // subtree with no parent node.
            Element assertionElement = (Element) assertionDocument.getDocumentElement()
                    .cloneNode(true);

            assertion = new SAMLAssertion(assertionElement);
        } catch (Exception e) {
            throw new SAMLException("Unable to reconstruct SAML assertion from its XML", e);
        }

        return assertion;
    }

    /**
     * Gets the serialized assertion XML string.
     *
     * @return serialized assertion XML string
     */
    public String getAssertionAsString() {
        return assertionXML;
    }

    /**
     * Gets the service provider targeted by this assertion.
     *
     * @return service provider targeted by this assertion.
     */
    public ServiceProvider getServiceProvider() {
        // A new wrapper is built on each call and carries only the provider ID string.
        return new SimpleServiceProvider(serviceProviderId);
    }

    /**
     * Simple service provider to encapsulate a service provider ID.
     */
    private class SimpleServiceProvider implements ServiceProvider {

        private String providerId;

        public SimpleServiceProvider(String providerId) {
            super();
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }
    }
}
