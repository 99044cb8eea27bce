/*
 * Checks that the artifact and handle mappers keep their entries in a JBoss TreeCache that another
 * cluster member can read and write, and that a broken cache file stops the replication service.
 * The first test stores through both mappers and starts a second TreeCache from hashib-cache.xml.
 * It then reads the entries there and writes one back for the first mapper to recover. The second
 * test loads DataReplicationService in a separate class loader, whose class path starts with a
 * properties file that names unparsable XML.
 */
package edu.brirolia.middleware.shibboleth.idp.ha;

import static edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapperTest.IDP_ID;
import static edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapperTest.artifact;
import static edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapperTest.assertion;
import static edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapperTest.element;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import edu.brirolia.middleware.shibboleth.idp.ha.artifact.AssertionCacheObject;
import edu.brirolia.middleware.shibboleth.idp.ha.artifact.ReplicatedArtifactMapper;
import edu.brirolia.middleware.shibboleth.idp.ha.nameIdentifier.ReplicatedHandleMapper;
import edu.internet2.middleware.shibboleth.artifact.ArtifactMapping;
import edu.internet2.middleware.shibboleth.common.LocalPrincipal;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.artifact.Artifact;

/**
 * Tests the replication service: a second member of the cluster shares the mappers' data.
 */
public class ReplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secondMemberSharesTheMappersData() throws Exception {
        ReplicatedArtifactMapper artifactMapper = new ReplicatedArtifactMapper(element("<ArtifactMapper/>"));
        ReplicatedHandleMapper handleMapper = new ReplicatedHandleMapper(element("<NameMapping/>"));
        Artifact stored = artifact();
        artifactMapper.addAssertionImpl(stored, new ArtifactMapping(stored, assertion("handle-1"), () -> "sp-1"));
        SAMLNameIdentifier nameId = handleMapper.getNameIdentifier(new LocalPrincipal("dave"), null, () -> IDP_ID);

        // The second member joins after the data was stored, from the shipped cache file.
        TreeCache member = new TreeCache();
        new PropertyConfigurator().configure(member, "hashib-cache.xml");
        member.startService();
        try {
            // Layout the mappers use: an artifact's string form under /shibboleth/artifact maps to
            // an AssertionCacheObject, and a handle name under /shibboleth/handle maps to its
            // LocalPrincipal.
            AssertionCacheObject fromFirst = (AssertionCacheObject) member.get("/shibboleth/artifact",
                    stored.toString());
            assertEquals("sp-1", fromFirst.getServiceProvider().getProviderId());
            assertEquals("dave", ((LocalPrincipal) member.get("/shibboleth/handle", nameId.getName())).getName());

            Artifact other = artifact();
            SAMLAssertion assertion = assertion("handle-2");
            // Written on the second member and recovered through the first mapper, which checks
            // replication the other way and the rebuilding of an ArtifactMapping from an
            // AssertionCacheObject.
            member.put("/shibboleth/artifact", other.toString(), new AssertionCacheObject(assertion, "sp-2"));
            ArtifactMapping recovered = artifactMapper.recoverAssertion(other);
            assertEquals(assertion.toString(), recovered.getAssertion().toString());
            assertEquals("sp-2", recovered.getServiceProviderId());
        } finally {
            // In finally so the member leaves even when an assertion fails.
            member.stopService();
        }
    }

    @Test
    public void brokenCacheFileFailsEveryAttempt() throws Exception {
        Files.write(new File(folder.getRoot(), "hashib.properties").toPath(), "cache.config=broken.xml".getBytes());
        // Cut off inside its first element, so it can not be parsed.
        Files.write(new File(folder.getRoot(), "broken.xml").toPath(), "<server><mbean".getBytes());
        List<URL> classPath = new ArrayList<URL>();
        // First in the list, so URLClassLoader finds these two files before any copies on the
        // regular class path.
        classPath.add(folder.getRoot().toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        // A loader of its own gives a service that has not been created yet, reading these settings first.
        ClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), null);
        // Reached by name and reflection because this test's own DataReplicationService type
        // belongs to another loader.
        Class<?> service = loader.loadClass(DataReplicationService.class.getName());
        // The cache file is looked up through the context class loader.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // One message per call, in order: the first attempt fails to start, the second fails
            // to create, so no call returns an instance.
            for (String message : new String[] {"Unable to start data replication service.",
                    "Unable to create data replication service, data can not be replicated to other nodes."}) {
                try {
                    service.getMethod("getInstance").invoke(null);
                    fail("started from a broken cache file");
                } catch (InvocationTargetException e) {
                    // Compared by name, since this ConfigurationException class comes from the
                    // other loader and is not the test's Class object.
                    assertEquals(ConfigurationException.class.getName(), e.getCause().getClass().getName());
                    assertEquals(message, e.getCause().getMessage());
                }
            }
        } finally {
            // Sets the test's own loader rather than the previous one, so later lookups no longer
            // see the temporary folder.
            Thread.currentThread().setContextClassLoader(ReplicationTest.class.getClassLoader());
        }
    }
}
