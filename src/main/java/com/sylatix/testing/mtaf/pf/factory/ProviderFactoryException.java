/*
 * Unchecked exception the provider factory throws when a required capability property is absent
 * from both system properties and the Spring environment.
 */
package com.sylatix.testing.mtaf.pf.factory;

/**
 * Specific exception for provider factory
 */
public class ProviderFactoryException extends RuntimeException {

    private static final long serialVersionUID = -942235246006018987L;

    public ProviderFactoryException() {
        super();
    }

    public ProviderFactoryException(String message) {
        super(message);
    }

    public ProviderFactoryException(String message, Throwable cause) {
        super(message, cause);

    }

}
