package com.sylatix.testing.mtaf.pf.factory;

/**
 * Enumeration for provider type
 * @Note - in code (.java) only those providers maintained which are supported
 */
public enum ProviderType {
    /**
     * Any unhandled constant falls back to the local provider in getProvider.
     */
    LOCAL, BROWSERSTACK, GRID, PERFECTO;
}
