package edu.brirolia.middleware.shibboleth.idp.ha.nameIdentifier;

import edu.brirolia.middleware.shibboleth.idp.ha.ConfigurationException;
import edu.brirolia.middleware.shibboleth.idp.ha.DataReplicationService;
import edu.internet2.middleware.shibboleth.common.IdentityProvider;
import edu.internet2.middleware.shibboleth.common.InvalidNameIdentifierException;
import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.internet2.middleware.shibboleth.common.NameIdentifierMappingException;
import edu.internet2.middleware.shibboleth.common.ServiceProvider;
import edu.internet2.middleware.shibboleth.common.provider.AQHNameIdentifierMapping;

import java.lang.reflect.Constructor;
import java.security.Principal;

import org.apache.log4j.Logger;
import org.jboss.cache.CacheException;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Name handle mapping for clustered environments.
 * 
 */
public class ReplicatedHandleMapper extends AQHNameIdentifierMapping {

    /** Generator element name. */
    private static String GENERATOR_ELEMENT_NAME = "HandleGenerator";
    
    /** Logger. */
    private static Logger log = Logger.getLogger(ReplicatedHandleMapper.class);
    
    /** Node containing all handles. */
    private static String CACHE_NODE = "/shibboleth/handle";
    
    /** JBoss cache service for data replication. */
    private DataReplicationService handleCache;     
    
    /** Item used to generate handles. */
    private HandleGenerator handleGenerator;
    
    /**
     * Constructor.
     * 
     * @param config configuration for the handle mapping service
     * @throws NameIdentifierMappingException thrown if the replicated data
     * service can not be created
     */
    public ReplicatedHandleMapper(Element config) throws NameIdentifierMappingException {
        // The order is base configuration, then the shared replication service, then the
        // generator. A NameIdentifierMappingException from initializeHandleGenerator is not caught
        // below and propagates unwrapped.
        super(config);
        
        try {
            handleCache = DataReplicationService.getInstance();
            initializeHandleGenerator(config);
        } catch (ConfigurationException e) {            
            throw new NameIdentifierMappingException("Unable to configure or start Handle mapping replication service: " +
                    e.getMessage());
        }
    }

    /**
     * Gets a SAMLNameIdentifier for a designated principal. This identifier
     * will be associated with the designated principal.
     * 
     * @param principal The user to associate with this identifier. Typically,
     *            this is an authenticated user.
     * @param sProv The targeted audience for this identifier.
     * @param idProv the asserting party issuing this identifier.
     * @return SAMLNameIdentifier the mapped identifier
     * @throws NameIdentifierMappingException indicates a mapping problem, such
     *             as a handle that could not be generated or stored.
     */
    public SAMLNameIdentifier getNameIdentifier(LocalPrincipal principal, ServiceProvider sProv,
            IdentityProvider idProv) throws NameIdentifierMappingException {
        // A null principal is treated as a caller error and reported with
        // IllegalArgumentException, not as a mapping failure.
        if (principal == null) {
            log.error("A principal must be supplied to create a handle for this user.");
            throw new IllegalArgumentException("A principal must be supplied for to create a handle for this user.");
        }
        
        try {
            // The constructor either sets a generator or throws. This check keeps a null generator
            // from reaching the call below.
            if(handleGenerator == null) {
                log.error("Attempting to use a handle generator that failed to initialize");
                throw new NameIdentifierMappingException("Attempting to use a handle generator that failed to initialize");
            }
            
            String handle = handleGenerator.generateHandle(principal, sProv, idProv);
            
            if(log.isDebugEnabled()) {
                log.debug("Assigning handle (" + handle + ") to principal (" + principal.getName() + ").");
            }
            
            // The handle is the key and the principal is the value. The entry is stored before the
            // identifier is returned, so any cluster member can resolve it. A repeated handle
            // overwrites the earlier principal.
            handleCache.put(CACHE_NODE, handle, principal);
            
            // The identity provider's ID becomes the name qualifier, and getPrincipal checks it
            // against idProv.
            return new SAMLNameIdentifier(handle, idProv.getProviderId(), getNameIdentifierFormat().toString());
        } catch (SAMLException e) {
            throw new NameIdentifierMappingException("Unable to generate handle for user: " + e);
        } catch (CacheException e) {
            throw new NameIdentifierMappingException("Unable to store principal/handle information in cache, received the following error: " +
                    e.getMessage());
        }
    }

    /**
     * Resolves the principal associated with a name identifier
     * 
     * @param nameId the name identifier used to lookup the associated principal
     * @param sProv the service provider presenting the name identifier
     * @param idProv the asserting party issuing the identifier
     * @return Principal the callers principal
     * @throws NameIdentifierMappingException indicates a mapping problem, i.e.
     *             the cache could not be read.
     * @throws InvalidNameIdentifierException indicates that no principal is
     *             associated with the supplied name identifier.
     */
    public Principal getPrincipal(SAMLNameIdentifier nameId, ServiceProvider sProv,
            IdentityProvider idProv) throws NameIdentifierMappingException,
            InvalidNameIdentifierException {
        
        // The handle is read only for logging; the lookup below reads the name again.
        String handle = nameId.getName();         
        
        if(log.isDebugEnabled()) {
            log.debug("Resolving handle " + handle + " to principal ID");
        }
        
        // This check comes before any cache read, so an identifier rejected here never reaches the
        // cache.
        verifyQualifier(nameId, idProv);
        
        try {
            // The cast relies on getNameIdentifier being the writer of this node, which always
            // stores a LocalPrincipal.
            LocalPrincipal principal =
                (LocalPrincipal)handleCache.get(CACHE_NODE, nameId.getName());
        
            // An unknown handle is reported as an invalid identifier rather than a mapping
            // failure, which keeps it distinct from cache errors.
            if (principal == null) {
                log.error("No principal associated with handle " + handle + 
                        ", the principal data has probably expired."); 
               
                throw new InvalidNameIdentifierException(
                        "The Name Mapping Cache does not contain an entry for this Attribute Query Handle.",
                        errorCodes);
            }
            
            if(log.isDebugEnabled()) {
                log.debug("Handle " + handle + " resolved to principal ID " + 
                        principal.getName());
            }
            
            return principal;
        } catch (CacheException e) {
            throw new NameIdentifierMappingException("Unable to retrieve principal information from cache, received the following error: " +
                    e.getMessage());
        }
    }     
    
    /**
     * Create and configure the handle generator.
     * 
     * @param config configuration element from the XML file
     * @throws NameIdentifierMappingException thrown then the handle generator 
     * can not be created
     */
    private void initializeHandleGenerator(Element config) throws NameIdentifierMappingException {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children; the first match wins.
        NodeList handleGeneratorElems = config.getElementsByTagName(GENERATOR_ELEMENT_NAME);
        
        if (handleGeneratorElems.getLength() >= 1) {
            if (handleGeneratorElems.getLength() > 1){
                log.warn("More than one handle generator listed for replicated handle mapper, using the first one");
            }
            
            String handleGeneratorClassName = handleGeneratorElems.item(0).getTextContent() ;
            
            // Null text content falls through to the default generator below.
            if (handleGeneratorClassName != null) {
                handleGeneratorClassName = handleGeneratorClassName.trim();
                
                // A name that is only whitespace is an error, not a fallback. Only a missing
                // element or null text selects the default generator.
                if (handleGeneratorClassName.length() <= 0) {
                    log.error("Handle generator class give in the replicated handle mapping configuration " +
                            GENERATOR_ELEMENT_NAME + " element contained only whitespace");
                    throw new NameIdentifierMappingException("Handle generator class give in the replicated handle " +
                            "mapping configuration " + GENERATOR_ELEMENT_NAME + " element contained only whitespace");
                }
                
                try {
                    // This resolves through the class loader of ReplicatedHandleMapper.
                    Class generatorClazz = Class.forName(handleGeneratorClassName);
                    // The empty array selects the public no-argument constructor and also serves
                    // as the empty argument list for newInstance.
                    Class[] constructorArgs = new Class[0];
                    
                    Constructor handleGeneratorConstructor = generatorClazz.getConstructor(constructorArgs);
                    HandleGenerator generator = (HandleGenerator) handleGeneratorConstructor.newInstance(constructorArgs);           
                    // The whole mapper configuration element is passed, not just the
                    // HandleGenerator element.
                    generator.configure(config);
                    // The generator is assigned only after configure succeeds, so a generator that
                    // fails to configure never becomes active.
                    handleGenerator = generator;
                    return;
                } catch (ClassNotFoundException e) {                     
                    log.error("Handle generator class " + handleGeneratorClassName + 
                            " could not be found on the classpath: " + e);
                    throw new NameIdentifierMappingException("Handle generator class " + 
                            handleGeneratorClassName + " could not be found on the classpath");
                } catch (NoSuchMethodException e) {
                    log.error("Unable to locate public defualt constructor method for handle generator: " + e);
                    throw new NameIdentifierMappingException("Unable to locate public defualt constructor method for handle generator.");
                } catch (Exception e) {
                    log.error("Unable to instantiate handle generator: " + e);
                    throw new NameIdentifierMappingException("Unable to instantiate handle generator: ");
                } 
            }          
        }
        
        if(log.isInfoEnabled()) {
            log.info("No handle generator specified, using OpenSAML default ID provider to generate handles.");
        }
        // The default generator's configure method is not called; it does nothing.
        handleGenerator = new OpenSAMLDefaultIDHandleGenerator();
    }
}
