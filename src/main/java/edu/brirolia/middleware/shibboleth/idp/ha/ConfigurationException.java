package edu.brirolia.middleware.shibboleth.idp.ha;

/**
 * Configuration has failed.
 *
 */
public class ConfigurationException extends Exception {

    /** Serial version ID */
    private static final long serialVersionUID = -2887765880454402504L;

    /**
     * Constructor.
     *
     */
    public ConfigurationException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message error message
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Constructor class with embedded exception.
     *
     * @param wrappedException wrapped exception
     */
    public ConfigurationException(Exception wrappedException) {
        super(wrappedException);
    }

    /**
     * Constructor class with embedded exception.
     *
     * @param message error message
     * @param wrappedException wrapped exception
     */
    public ConfigurationException(String message, Exception wrappedException) {
        // The wrapped exception is kept as the cause, so its stack trace survives when this
        // failure is logged or rethrown.
        super(message, wrappedException);
    }
}
