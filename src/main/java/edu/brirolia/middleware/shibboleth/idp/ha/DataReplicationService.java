package edu.brirolia.middleware.shibboleth.idp.ha;

import edu.internet2.middleware.shibboleth.common.ShibResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jboss.cache.CacheException;
import org.jboss.cache.ConfigureException;
import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;

/**
 * A service leveraging JBoss cache's replication capabilities to share state
 * data across cluster members.
 *
 */
public class DataReplicationService {

    /** Logger. */
    private static Logger log = Logger.getLogger(DataReplicationService.class);

    /** ha-shib properties file. */
    private static String PROPERTIES_FILE = "/hashib.properties";

    /** ha-shib cache configuration property. */
    private static String CACHE_CONFIG_FILE_PROPERTY = "cache.config";

    /** Indicates whether an attempt was mad to create a data replication service. */
    private static boolean attemptedInit = false;

    /** Configured data replication service, null implies one can not be configured. */
    private static DataReplicationService replSrvc = null;

    /** The JBoss cache that does the actual work of replication. */
    private TreeCache replCache;

    /**
     * Singleton private constructor. This function will strive to create and
     * initalize a JBoss tree cache to perform the cross server data
     * synchronization.
     *
     * @throws ConfigurationException thrown if there is a problem loading
     *             and parsing the configuration file or starting the replication
     *             service
     */
    private DataReplicationService() throws ConfigurationException {

        // Any failure below escapes the constructor, so getInstance leaves replSrvc null and does
        // not try again.
        try {
            log.info("Intializing service to replicate Shibboleth state data cross nodes.");
            ShibResource haShibPropsFile = new ShibResource(PROPERTIES_FILE);
            Properties haShibProps = new Properties();
            InputStream haShibPropsStream = haShibPropsFile.getInputStream();
            haShibProps.load(haShibPropsStream);
            haShibPropsStream.close();

            // If the property is absent this is null, and it is passed on unchanged to
            // initializeService.
            String replCacheConfigFile = haShibProps.getProperty(CACHE_CONFIG_FILE_PROPERTY);

            if (log.isDebugEnabled()) {
                log.debug("Data replication service configuration file being loaded from " +
                        replCacheConfigFile);
            }

            // The cache is fully configured and started before the constructor returns, so a
            // returned instance is ready for put and get.
            initializeService(replCacheConfigFile);

            log.info("Data replication service has been initialized and started.");
        } catch (ShibResource.ResourceNotAvailableException e) {
            log.fatal("Could not locate HA-Shib property file, " + PROPERTIES_FILE +
                    " on the class path.", e);
            throw new ConfigurationException("Could not locate HA-Shib property file, " +
                    PROPERTIES_FILE + " on the class path.", e);
        } catch (IOException e) {
            log.fatal("Could not read HAShib property file to load its properties.", e);
            throw new ConfigurationException(
                    "Could not read HAShib property file to load its properties.", e);
        }
    }

    /**
     * Factory method to get a reference to an initalized replication service.
     *
     * @return instance of the replication service
     * @throws ConfigurationException thrown if the replication service can not
     *             be created
     */
    public static DataReplicationService getInstance() throws ConfigurationException {
        // attemptedInit is set before construction, so a failed first attempt is never repeated
        // and the singleton is built at most once.
        if (replSrvc == null && !attemptedInit) {
            attemptedInit = true;
            replSrvc = new DataReplicationService();
        }

        // Reached on every call after a failed first attempt. Only that first call saw the
        // specific cause; later calls get this generic message.
        if (replSrvc == null) {
            throw new ConfigurationException(
                    "Unable to create data replication service, data can not be replicated to other nodes.");
        }

        return replSrvc;
    }

    /** Stops the data replication service. */
    public void stopService() {
        // The singleton is not cleared here, so getInstance keeps returning this stopped instance.
        replCache.stopService();
    }

    /**
     * Places an object in the given region (node) of the cache.
     *
     * @param region the region in which to place the object
     * @param key the key to using in storing the object
     * @param value the object tot store
     * @throws CacheException thrown if there is an error in placing the object
     *             in the cache
     */
    public void put(String region, Object key, Object value) throws CacheException {
        // The region is a node path such as "/shibboleth/artifact". Each caller uses its own node,
        // so artifact and handle keys cannot collide. Values are replicated to other members, so
        // they must be serializable.
        replCache.put(region, key, value);
    }

    /**
     * Retrieves an object by key.
     *
     * @param region the region from which to retrieve the object
     * @param key the key of the object
     * @return the stored object, or null if there is none
     * @throws CacheException thrown if there is an error in retreiving the
     *             object from the cache
     */
    public Object get(String region, Object key) throws CacheException {
        return replCache.get(region, key);
    }

    /**
     * Removes an object by key.
     *
     * @param region the region from which to remove the object
     * @param key the key of the object
     * @return the removed object, or null if there was none
     * @throws CacheException thrown if there is an error in removing the
     *             object from the cache
     */
    public Object remove(String region, Object key) throws CacheException {
        return replCache.remove(region, key);
    }

    /**
     * Initialize the JBoss tree cache used for data replication.
     *
     * @param configFile path to the cache configuration file
     *
     * @throws ConfigurationException thrown if there is a problem creating or
     *             starting the cache service
     */
    private void initializeService(String configFile) throws ConfigurationException {
        try {
            replCache = new TreeCache();
            PropertyConfigurator cacheConfigurator = new PropertyConfigurator();
            // Configuration has to be applied before startService; starting an unconfigured cache
            // would skip the file's settings.
            cacheConfigurator.configure(replCache, configFile);

            // ConfigureException is caught before the general Exception so that file errors keep
            // their own message. Anything startService throws is reported as a start failure.
            replCache.startService();
        } catch (ConfigureException e) {
            log.fatal("Data replication configuration file has errors.", e);
            throw new ConfigurationException("Data replication configuration file has error", e);
        } catch (Exception e) {
            log.fatal("Unable to start data replication service.", e);
            throw new ConfigurationException("Unable to start data replication service.", e);
        }
    }
}
