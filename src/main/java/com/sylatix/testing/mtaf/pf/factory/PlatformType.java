package com.sylatix.testing.mtaf.pf.factory;

/**
 * Enumeration for platform type
 * @Note - in code (.java) only those platforms maintained which are supported
 */
public enum PlatformType {
    /**
     * Constant names leak into capabilities via toString(), so renaming one changes browser and
     * platform names sent to providers.
     */
    ANDROID, IOS, CHROME, FIREFOX, IEXPLORE, SAFARI, NATIVE_ANDROID, NATIVE_IOS;
}
