package edu.brirolia.middleware.shibboleth.idp.ha.artifact;

import edu.brirolia.middleware.shibboleth.idp.ha.ConfigurationException;
import edu.brirolia.middleware.shibboleth.idp.ha.DataReplicationService;
import edu.internet2.middleware.shibboleth.artifact.ArtifactMapping;
import edu.internet2.middleware.shibboleth.artifact.provider.BaseArtifactMapper;
import edu.internet2.middleware.shibboleth.common.ShibbolethConfigurationException;

import org.apache.log4j.Logger;
import org.jboss.cache.CacheException;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.opensaml.artifact.Artifact;
import org.w3c.dom.Element;

/**
 * Replicated artifact mapping service.  
 */
public class ReplicatedArtifactMapper extends BaseArtifactMapper {
    
    /** Logger. */
    private static Logger log = Logger.getLogger(ReplicatedArtifactMapper.class);
    
    /** Node containing all artifacts. */
    private static String CACHE_NODE = "/shibboleth/artifact";
    
    /** JBoss cache service for data replication. */
    private DataReplicationService artifactCache;     
    

    /**
     * Constructor.
     * 
     * @param config configuration for the artifact mapping service
     * @throws ShibbolethConfigurationException thrown if the replicated data
     * service can not be created
     */
    public ReplicatedArtifactMapper(Element config) throws ShibbolethConfigurationException {
        super(config);
        
        try {
            // This is the same shared instance the handle mapper uses; artifacts are kept apart
            // only by CACHE_NODE.
            artifactCache = DataReplicationService.getInstance();
        } catch (ConfigurationException e) {
            // Only the message of the underlying failure is carried into this exception.
            throw new ShibbolethConfigurationException("Unable to configure or start artifact mapping replication service: " +
                    e.getMessage());
        }
    }

    /**
     * Creates an artifact mapping for the given assertion.  The mapping 
     * contains the assertion and the artifact associated with it.
     * 
     * @param artifact handle of the oassertion
     * @param mapping artifact map containgin the artifact and assertion
     */
    public void addAssertionImpl(Artifact artifact, ArtifactMapping mapping) { 
        // Failures are logged, not thrown. A failed add stores nothing, and a later
        // recoverAssertion for this artifact returns null.
        try {          
            String artifactString = artifact.toString();        
            SAMLAssertion assertion = mapping.getAssertion();   
            String serviceProviderId  = mapping.getServiceProviderId();
            // Serialization happens before the put, so a SAMLException means the cache is never
            // touched.
            AssertionCacheObject cacheObject = new AssertionCacheObject(assertion, serviceProviderId);
                        
            if(log.isDebugEnabled()) {
                log.debug("Replicating artifact/assertion pair associated with service " + 
                        serviceProviderId + "\nArtifact: " + 
                        artifactString + "\nAssertion: " + cacheObject.getAssertionAsString());
            }          
            
            // The key is the artifact's string form, and recoverAssertion must build the same
            // string to find it. A second put for the same artifact replaces the first entry.
            artifactCache.put(CACHE_NODE, artifactString, cacheObject);           
        } catch (SAMLException e) {
            log.error("Unable to serialize SAML assertion in preparation for artifact information replication"); 
        } catch (CacheException e) {
            log.error("Unable to store artifact information in cache, received the following error: " +
                    e.getMessage());
        }       
    }

    /**
     * Recoverers the artifact mapping for a given artifact.  The mapping is
     * removed from the cache, so an artifact can be resolved only once.
     * 
     * @param artifact artifact handle for the assertion 
     * @return artifact mapping previously supplied with the assertion
     */
    public ArtifactMapping recoverAssertion(Artifact artifact) {
        String artifactString = artifact.toString();  
        AssertionCacheObject cacheObject = null;    
        ArtifactMapping artifactMapping = null;

        try {
            if(log.isDebugEnabled()) {
                log.debug("Retrieving SAML assertion for artifact " +
                        artifactString + " from replicated cache.");
            }         
            
            // The cast relies on addAssertionImpl being the writer of this node, which always
            // stores AssertionCacheObject values.
            cacheObject = (AssertionCacheObject)artifactCache.remove(CACHE_NODE, 
                    artifactString);
            
            // Null here means there is no entry under this key, for example when the earlier add
            // failed or the artifact was already resolved.
            if(cacheObject == null) {
                if(log.isInfoEnabled()) {
                    log.info("Could not retrieve SAML assertion associated with artifact " + 
                            artifactString + 
                            ", the assertion has probably expired.");
                }
            }  else {
                artifactMapping = new ArtifactMapping(artifact, 
                            cacheObject.getAssertion(), cacheObject.getServiceProvider());
                
                if(log.isDebugEnabled()) {
                    log.debug("Artifact " + artifactString + 
                            " resolved to SAML assertion associated with service " +
                            artifactMapping.getServiceProviderId() + 
                            "\nAssertion: " + cacheObject.getAssertionAsString());
                }
            }
        } catch(SAMLException e) {
            log.error("Unable to deserialize SAML assertion from replicated artifact information"); 
        } catch (CacheException e) {
            log.error("Unable to retrieve artifact information from cache, received the following error: " +
                    e.getMessage());
        }

        // Null when the entry is missing or when a cache or SAML error was logged above.
        return artifactMapping;
    } 
}
