/*
 * Sends remote browser sessions to the hub address given at construction; only the endpoint
 * differs from the base JBehave provider.
 */
package com.sylatix.testing.mtaf.pf.providers;

import java.net.MalformedURLException;
import java.net.URL;

import org.jbehave.web.selenium.RemoteWebDriverProvider;
import org.openqa.selenium.remote.DesiredCapabilities;

public class PerfectoDriverProvider extends RemoteWebDriverProvider {

    private String perfectoHubUrl;

    public PerfectoDriverProvider(DesiredCapabilities desiredCapabilities, final String perfectoHubUrl) {
        super(desiredCapabilities);
        this.perfectoHubUrl = perfectoHubUrl;
    }

    /**
     * The string is parsed on each call, so a bad address fails here with MalformedURLException.
     */
    public URL createRemoteURL() throws MalformedURLException {
        return new URL(perfectoHubUrl);
    }

}
