/* Example that does the IdP's part: it stands in for the IdP that loads the plug-in. */
package edu.internet2.middleware.shibboleth.idp;

import edu.brirolia.middleware.shibboleth.idp.ha.DataReplicationService;
import edu.internet2.middleware.shibboleth.artifact.ArtifactMapping;
import edu.internet2.middleware.shibboleth.artifact.provider.BaseArtifactMapper;
import edu.internet2.middleware.shibboleth.common.IdentityProvider;
import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.internet2.middleware.shibboleth.common.NameIdentifierMappingException;
import edu.internet2.middleware.shibboleth.common.ServiceProvider;
import edu.internet2.middleware.shibboleth.common.provider.AQHNameIdentifierMapping;
import edu.internet2.middleware.shibboleth.xml.Parser;

import java.util.Collections;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;
import org.opensaml.SAMLSubjectStatement;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifactType0001;
import org.opensaml.artifact.Util;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs one node of a clustered IdP from stubs/idp.xml.
 * <p>
 * {@code sso <sp> <principal>...} logs each principal in to the service provider, printing the artifact and
 * the handle, then stays in the cluster until standard input ends. {@code resolve <artifact> <handle>...}
 * resolves each pair, as the service provider would send them back to any node.
 */
public class ExampleIdP {

    public static void main(String[] args) throws Exception {
        boolean sso = args.length > 1 && args[0].equals("sso");
        if (!sso && !(args.length > 2 && args[0].equals("resolve"))) {
            System.out.println("usage: sso <sp> <principal>... | resolve <artifact> <handle> [<artifact> <handle>]...");
            return;
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        Element config = Parser.loadDom(new InputSource("stubs/idp.xml"), false).getDocumentElement();
        String providerId = config.getAttribute("providerId");
        IdentityProvider idp = () -> providerId;
        BaseArtifactMapper artifactMapper = (BaseArtifactMapper) create(config, "ArtifactMapper");
        AQHNameIdentifierMapping nameMapper = (AQHNameIdentifierMapping) create(config, "NameMapping");

        if (sso) {
            ServiceProvider sp = () -> args[1];
            for (int i = 2; i < args.length; i++) {
                SAMLNameIdentifier nameId = nameMapper.getNameIdentifier(new LocalPrincipal(args[i]), sp, idp);
                SAMLSubject subject = new SAMLSubject(nameId, Collections.singleton(SAMLSubject.CONF_ARTIFACT),
                        null, null);
                SAMLAssertion assertion = new SAMLAssertion(providerId, null, null, null, null,
                        Collections.singleton(new SAMLAuthenticationStatement(subject,
                                SAMLAuthenticationStatement.AuthenticationMethod_Password, new Date(), null, null,
                                null)));
                Artifact artifact = new SAMLArtifactType0001(Util.generateSourceId(providerId));
                artifactMapper.addAssertionImpl(artifact, new ArtifactMapping(artifact, assertion, sp));
                System.out.println(args[i] + " " + artifact.encode() + " " + nameId.getName());
            }
            System.out.println("Holding the session data in the cluster; end standard input to stop.");
            while (System.in.read() != -1) {
            }
        } else {
            for (int i = 1; i + 1 < args.length; i += 2) {
                ArtifactMapping mapping = artifactMapper.recoverAssertion(
                        new SAMLArtifactType0001.Parser().parse(args[i]));
                if (mapping == null) {
                    System.out.println(args[i] + ": nothing stored");
                } else {
                    SAMLSubjectStatement statement = (SAMLSubjectStatement) mapping.getAssertion().getStatements()
                            .next();
                    System.out.println(args[i] + ": assertion for " + mapping.getServiceProviderId()
                            + " about " + statement.getSubject().getNameIdentifier().getName());
                }
                try {
                    System.out.println(args[i + 1] + ": principal " + nameMapper.getPrincipal(
                            new SAMLNameIdentifier(args[i + 1], providerId, null), null, idp).getName());
                } catch (NameIdentifierMappingException e) {
                    System.out.println(args[i + 1] + ": " + e.getMessage());
                }
            }
        }
        DataReplicationService.getInstance().stopService();
    }

    /** Creates the class that an element names, through its Element constructor, as the IdP does. */
    private static Object create(Element config, String elementName) throws Exception {
        Element element = (Element) config.getElementsByTagName(elementName).item(0);
        return Class.forName(element.getAttribute("implementation")).getConstructor(Element.class)
                .newInstance(element);
    }
}
