/*
 * Starts a browser on this machine for a browser type string and hands it to the delegating
 * provider. initialize maps the type to a WebDriverServer entry, has WebDriverServerUtils prepare
 * the driver executable, and puts the returned path in the system property that entry names. It
 * then builds the driver. On macOS only chrome and safari are handled, each with a fixed option
 * set. Elsewhere chrome may get a custom user agent, and every other browser is built from the
 * entry's driver class. instancesAttempted tells the utility whether this is the first
 * preparation.
 */
package com.sylatix.testing.mtaf.pf.providers;

import com.google.common.base.Preconditions;
import com.sylatix.testing.mtaf.pf.factory.BrowserUserAgent;
import com.sylatix.testing.mtaf.pf.utils.WebDriverServerUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jbehave.web.selenium.DelegatingWebDriverProvider;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;

public class InternalResourceWebDriverProvider extends DelegatingWebDriverProvider {

    private static final Logger LOG = Logger.getLogger(InternalResourceWebDriverProvider.class);

    private String browserType;
    private String driverPath;

    private WebDriverServerUtils util = new WebDriverServerUtils();

    /**
     * Counts driver starts outside macOS; true goes to prepareWebDriverServer as its second
     * argument only while the count is zero.
     */
    private int instancesAttempted = 0;

    public InternalResourceWebDriverProvider(final String browserType) {
        this.browserType = browserType;
    }

    @SuppressWarnings("deprecation")
	@Override
    public synchronized void initialize() {
        // On the macOS chrome path browserType briefly holds the prepared driver path; this copy
        // restores the type after a successful construction.
        final String previousBrowserValue = browserType;
        WebDriverServerUtils.WebDriverServer webdriverServer = WebDriverServerUtils.WebDriverServer.getWebDriver(browserType);
        WebDriver driver = null;
                       
        if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
        	if(webdriverServer.getBrowserName().equals("chrome")) {
				try{
					browserType = util.prepareWebDriverServer(webdriverServer,instancesAttempted == 0); 
				} catch (IOException e1) {
					LOG.error("Unable to copy the Chromer Driver to temp directory");
				}
				LOG.info("Chrome Driver path for OSX is: "+ browserType);
				// Set before the driver is constructed so the driver can locate the prepared
				// executable.
				System.setProperty(webdriverServer.getWebDriverPathProp(),browserType);
				try{
					driver = new ChromeDriver(setChromeCapabilities());
					browserType = previousBrowserValue;
				} catch (Throwable e) {
					System.err.println("************ Chrome Driver Initialization Failure ************");
					e.printStackTrace(System.err);
				}
				// A construction failure above is only printed, so checkNotNull turns it into a
				// NullPointerException with this message instead of storing a null driver.
				delegate.set(Preconditions.checkNotNull(driver, "Chrome driver was not initialized for Mac OS"));
			} else if(webdriverServer.getBrowserName().equals("safari")){
				
				try{
					driver = new SafariDriver(setSafariCapabilities());
					browserType = previousBrowserValue;
				} catch (Throwable e) {
					System.err.println("Safari driver was not intialized for Mac OS");
				}
				delegate.set(Preconditions.checkNotNull(driver, "Safari driver was not initialized for Mac OS"));
			}
        } else {
        	try {
                driverPath = util.prepareWebDriverServer(webdriverServer,instancesAttempted == 0);              
            } catch (IOException e1) {
                LOG.error("WebDriverServer could not be initialized. Fail on extracting WebDriverServer.", e1);
            }
        	System.setProperty(webdriverServer.getWebDriverPathProp(),driverPath);
			try {
				if (webdriverServer.getBrowserName().equals("chrome")) {
					// Only the text "true", case ignored, enables the agent; userAgentSuffix is
					// appended as is, so a suffix " run7" ends the argument with " run7".
					if("true".equalsIgnoreCase(System.getProperty("customUserAgent"))) {
						DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
						ChromeOptions options = new ChromeOptions();
						String agentSuffix = System.getProperty("userAgentSuffix", "");
						options.addArguments("--user-agent=" + BrowserUserAgent.CHROME_WEB.customUserAgent() + agentSuffix);
						desiredCapabilities.setCapability("chromeOptions", options);
						delegate.set(new ChromeDriver(desiredCapabilities));
					} else {
						// newInstance calls the driver class's no-argument constructor; a failure
						// is only logged and leaves the delegate unset.
						delegate.set(webdriverServer.getDriverClass().newInstance());						
					}
				} else {
					delegate.set(webdriverServer.getDriverClass().newInstance());	
				}
			} catch (InstantiationException | IllegalAccessException e) {
				LOG.error("WebDriverServer could not be initialized.", e);
			}
			// Reached after a success and after a logged instantiation failure alike, so every
			// later call passes false to prepareWebDriverServer.
			instancesAttempted++;			
		}
    }

    @SuppressWarnings("deprecation")
    @Override
    public void end() {
        super.end();
    }
    
    /**
     * Option set for the macOS chrome path: it suppresses the test-type and notification prompts,
     * opens the window maximized, and adds a fixed user-agent string when customUserAgent is
     * "true".
     */
    private DesiredCapabilities setChromeCapabilities(){
		
		DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
		ChromeOptions options = new ChromeOptions();
		options.addArguments("--test-type");
		options.addArguments("--disable-device-discovery-notifications");
		options.addArguments("--disable-desktop-notifications"); 
		options.addArguments("--start-maximized");
		if("true".equalsIgnoreCase(System.getProperty("customUserAgent"))) {
			options.addArguments("--user-agent=Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36 SitTest");
		}
		desiredCapabilities.setCapability("chromeOptions", options);
		return desiredCapabilities;
	  }	
	  
	  /**
	   * Asks Safari for a clean session so each driver starts without stored browsing data.
	   */
	  private DesiredCapabilities setSafariCapabilities(){	
			
			DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
			SafariOptions options = new SafariOptions();
			options.setUseCleanSession(true);
			desiredCapabilities.setCapability("safari.options", options);
			return desiredCapabilities;
		  }

}
