/*
 * Issues handles for principals through ReplicatedHandleMapper and maps them back. The tests cover
 * the format and qualifier of issued identifiers, the exceptions for identifiers that can not be
 * resolved, and handle generators named in the configuration. Each test builds its mapper from a
 * NameMapping element. The nested generator records the element it was configured with in a static
 * field, so a test can check it.
 */
package edu.brirolia.middleware.shibboleth.idp.ha.nameIdentifier;

import static edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapperTest.IDP_ID;
import static edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapperTest.element;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.internet2.middleware.shibboleth.common.IdentityProvider;
import edu.internet2.middleware.shibboleth.common.InvalidNameIdentifierException;
import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.internet2.middleware.shibboleth.common.NameIdentifierMappingException;
import edu.internet2.middleware.shibboleth.common.ServiceProvider;

import java.security.Principal;

import org.junit.Test;
import org.opensaml.SAMLNameIdentifier;
import org.w3c.dom.Element;

/**
 * Tests the handle mapper and its handle generators as the IdP uses them.
 */
public class ReplicatedHandleMapperTest {

    private IdentityProvider idp = () -> IDP_ID;

    private ServiceProvider sp = () -> "https://sp.example.org";

    @Test
    public void issuedHandleResolvesToItsPrincipal() throws Exception {
        ReplicatedHandleMapper mapper = new ReplicatedHandleMapper(element("<NameMapping format=\"urn:test:handle\"/>"));

        SAMLNameIdentifier nameId = mapper.getNameIdentifier(new LocalPrincipal("alice"), sp, idp);

        assertEquals(IDP_ID, nameId.getNameQualifier());
        assertEquals("urn:test:handle", nameId.getFormat());
        assertEquals("alice", mapper.getPrincipal(nameId, sp, idp).getName());
    }

    @Test
    public void unresolvableIdentifiersAreRefused() throws Exception {
        ReplicatedHandleMapper mapper = new ReplicatedHandleMapper(element("<NameMapping/>"));
        SAMLNameIdentifier nameId = mapper.getNameIdentifier(new LocalPrincipal("bob"), sp, idp);

        try {
            // The handle exists, so expecting exactly NameIdentifierMappingException and not its
            // subclass InvalidNameIdentifierException shows that the qualifier check failed rather
            // than the lookup.
            mapper.getPrincipal(nameId, sp, () -> "https://other-idp.example.org");
            fail("qualified by another IdP");
        } catch (NameIdentifierMappingException e) {
            assertSame(NameIdentifierMappingException.class, e.getClass());
        }
        try {
            // Right qualifier, but a name the mapper never issued.
            mapper.getPrincipal(new SAMLNameIdentifier("unknown", IDP_ID, null), sp, idp);
            fail("unknown handle");
        } catch (InvalidNameIdentifierException e) {
            // expected
        }
        try {
            mapper.getNameIdentifier(null, sp, idp);
            fail("null principal");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void configuredGeneratorMakesTheHandles() throws Exception {
        // Spaces around the class name are part of the element text, so the mapper must trim it;
        // getName gives the binary name with $ for the nested class, which Class.forName accepts.
        Element config = element("<NameMapping><HandleGenerator> " + PrincipalHandleGenerator.class.getName()
                + " </HandleGenerator></NameMapping>");
        ReplicatedHandleMapper mapper = new ReplicatedHandleMapper(config);

        SAMLNameIdentifier nameId = mapper.getNameIdentifier(new LocalPrincipal("carol"), sp, idp);

        // The generator gets the whole NameMapping element, not the HandleGenerator child.
        assertSame(config, PrincipalHandleGenerator.configured);
        assertEquals("handle-for-carol", nameId.getName());
        assertEquals("carol", mapper.getPrincipal(nameId, sp, idp).getName());
    }

    @Test
    public void blankOrUnknownGeneratorIsAConfigurationError() throws Exception {
        // Each case holds the element text and a fragment the exception message must contain.
        String[][] cases = {{" \n ", "only whitespace"}, {"no.such.Generator", "could not be found"}};
        for (String[] generator : cases) {
            try {
                new ReplicatedHandleMapper(element("<NameMapping><HandleGenerator>" + generator[0]
                        + "</HandleGenerator></NameMapping>"));
                fail("generator: " + generator[0]);
            } catch (NameIdentifierMappingException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(generator[1]));
            }
        }
    }

    /** Generator that makes each handle from the principal's name. */
    public static class PrincipalHandleGenerator implements HandleGenerator {

        /**
         * Static because the mapper creates its own instance by reflection, leaving the test no
         * reference to read it from; the value stays set across tests.
         */
        static Element configured;

        public void configure(Element config) {
            configured = config;
        }

        public String generateHandle(Principal principal, ServiceProvider sProv, IdentityProvider idProv) {
            // Handles are predictable, so a principal named x gets handle-for-x, and getPrincipal
            // finds it only if the mapper stored the pair.
            return "handle-for-" + principal.getName();
        }
    }
}
