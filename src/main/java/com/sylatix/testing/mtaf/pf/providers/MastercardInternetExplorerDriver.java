/*
 * Starts an Internet Explorer driver with a fixed capability set that ignores the browser's
 * security-domain and zoom checks and forces the CreateProcess API for launching it.
 */
package com.sylatix.testing.mtaf.pf.providers;

import org.apache.log4j.Logger;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public class MastercardInternetExplorerDriver extends InternetExplorerDriver {

    private static final Logger LOG = Logger.getLogger(MastercardInternetExplorerDriver.class);

    public MastercardInternetExplorerDriver() {
        super(getIECapabilities());
    }

    /**
     * Static because it runs inside the super(...) call, before any instance exists.
     */
    private static DesiredCapabilities getIECapabilities() {
        DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
        desiredCapabilities.setCapability(InternetExplorerDriver.INTRODUCE_FLAKINESS_BY_IGNORING_SECURITY_DOMAINS, true);
        desiredCapabilities.setCapability("ie.forceCreateProcessApi", true);
        desiredCapabilities.setCapability("ignoreZoomSetting", true);

        LOG.info("IE capabilities were set");
        return desiredCapabilities;
    }


}
