/*
 * Stores an assertion through ReplicatedArtifactMapper and recovers it from a newly parsed copy of
 * the encoded artifact. Its static helpers build the configuration elements, assertions and
 * artifacts that the other replication tests import.
 */
package edu.brirolia.middleware.shibboleth.idp.ha.artifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.internet2.middleware.shibboleth.artifact.ArtifactMapping;
import edu.internet2.middleware.shibboleth.xml.Parser;

import java.io.StringReader;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifactType0001;
import org.opensaml.artifact.Util;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Tests the artifact mapper as the IdP uses it.
 */
public class ReplicatedArtifactMapperTest {

    /** Provider ID of the IdP in the tests. */
    public static final String IDP_ID = "https://idp.example.org";

    /** Parses an IdP configuration element. */
    public static Element element(String xml) throws Exception {
        return Parser.loadDom(new InputSource(new StringReader(xml)), false).getDocumentElement();
    }

    /** Builds an assertion about the given handle, as the IdP issues it on a login. */
    public static SAMLAssertion assertion(String handle) throws Exception {
        SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(handle, IDP_ID, null),
                Collections.singleton(SAMLSubject.CONF_ARTIFACT), null, null);
        return new SAMLAssertion(IDP_ID, null, null, null, null, Collections.singleton(
                new SAMLAuthenticationStatement(subject, SAMLAuthenticationStatement.AuthenticationMethod_Password,
                        new Date(), null, null, null)));
    }

    /** Makes a new artifact, as the IdP does for each assertion. */
    public static Artifact artifact() throws Exception {
        // Type 0x0001 artifact with a source ID from IDP_ID and a new assertion handle on each
        // call, so two calls give distinct artifacts.
        return new SAMLArtifactType0001(Util.generateSourceId(IDP_ID));
    }

    @Test
    public void storedAssertionIsRecoveredFromTheEncodedArtifact() throws Exception {
        ReplicatedArtifactMapper mapper = new ReplicatedArtifactMapper(element("<ArtifactMapper/>"));
        Artifact artifact = artifact();
        // Non-ASCII text, on a JVM whose default charset is ISO-8859-1 (see the pom).
        SAMLAssertion assertion = assertion("handle-\u00e9");

        mapper.addAssertionImpl(artifact, new ArtifactMapping(artifact, assertion, () -> "https://sp.example.org"));
        // The artifact is encoded and parsed again, so the lookup must work from an equal artifact
        // rather than the same object.
        ArtifactMapping recovered = mapper.recoverAssertion(
                new SAMLArtifactType0001.Parser().parse(artifact.encode()));

        // Compared as text because the recovered assertion is a separate object.
        assertEquals(assertion.toString(), recovered.getAssertion().toString());
        assertEquals("https://sp.example.org", recovered.getServiceProviderId());
        // A second recovery of the same artifact gives null, so recovering removes the mapping; an
        // artifact never stored also gives null.
        assertNull(mapper.recoverAssertion(artifact));
        assertNull(mapper.recoverAssertion(artifact()));
    }
}
