/*
 * Points a JBehave remote provider at a Selenium grid URL given at construction and, after the
 * base class starts the session, makes file uploads read from the local disk.
 */
package com.sylatix.testing.mtaf.pf.providers;

import java.net.MalformedURLException;
import java.net.URL;

import org.jbehave.web.selenium.RemoteWebDriverProvider;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;

public class GridDriverProvider extends RemoteWebDriverProvider {

    private String url;

    public GridDriverProvider(DesiredCapabilities capabilities, String url) {
        super(capabilities);
        this.url = url;
    }

    @Override
    public void initialize() {
        super.initialize();
        if (get() instanceof RemoteWebDriver) {
            RemoteWebDriver driver = (RemoteWebDriver)get();
            driver.setFileDetector(new LocalFileDetector());
        }
    }

    /**
     * A malformed url string fails here with MalformedURLException rather than at construction.
     */
    public URL createRemoteURL() throws MalformedURLException {
        return new URL(url);
    }

}
