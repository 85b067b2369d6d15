/*
 * Builds a JBehave WebDriverProvider for a chosen backend (local, Selenium grid, Perfecto or
 * BrowserStack) and a target platform. getProvider dispatches on the provider type to a create
 * method. That method assembles DesiredCapabilities through a per-backend capability builder and
 * wraps them, with a hub or server URL, in a provider class. Every setting is read through
 * getConfiguration, where a JVM system property overrides the Spring Environment value, so
 * properties-file values can be replaced per run with -D flags. Missing required settings surface
 * either as ProviderFactoryException from the two-argument setCapability or as an assertion
 * failure for an absent hub URL.
 */
package com.sylatix.testing.mtaf.pf.factory;

import com.sylatix.testing.mtaf.pf.providers.BrowserStackDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.GridDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.InternalResourceWebDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.LocalAppiumDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.PerfectoDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.PerfectoNativeDriverProvider;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jbehave.web.selenium.FirefoxWebDriverProvider;
import org.jbehave.web.selenium.WebDriverProvider;
import org.openqa.selenium.Platform;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.safari.SafariOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;

/*
 * The following will provide the instance of provider configured by the user
 */
public class ProviderFactory {

    /**
     * Injected by Spring when the factory is a managed bean; it stays null when the class is
     * constructed directly, and getConfiguration then consults system properties alone.
     */
    @Autowired
    private Environment env;

    /**
     * Resolved from download.location with the shown fallback directory; it is read only when grid
     * capabilities are built for Chrome with downloads enabled.
     */
    @Value("${download.location:c:\\downloads}")
    private String downloadLocation;

    /**
     * Null without Spring injection; getGridProviderCapabilities then fills it from the
     * enableChromeDownload system property on first use and keeps that value for later calls.
     */
    @Value("${download.enabled:false}")
    private Boolean enableChromeDownload;
    
    
    private static final Logger LOG = Logger.getLogger(ProviderFactory.class);

    /**
     * Performs Provider Selection
     *
     * @param provider - Provide Provider type to select it
     * @param platform - platform to run on
     * @return WebDriverProvider
     */
    public WebDriverProvider getProvider(ProviderType provider, PlatformType platform) {
        WebDriverProvider webDriverProvider = null;
        // Switching on a null provider throws NullPointerException. Each of the four ProviderType
        // constants has its own case, so the default branch is reached only if a constant is
        // added.
        switch (provider) {
            case LOCAL:
                webDriverProvider = createLocalDriverProvider(platform);
                break;
            case GRID:
                webDriverProvider = createGridDriverProvider(platform);
                break;
            case PERFECTO:
                webDriverProvider = createPerfectoDriverProvider(platform);
                break;
            case BROWSERSTACK:
                webDriverProvider = createBrowserStackDriverProvider(platform);
                break;
            default:
                webDriverProvider = createLocalDriverProvider(platform);
                break;
        }
        return webDriverProvider;
    }

    /**
     * Initiate driver for local (defines desired capabilities and other Driver configurations, setting up appropriate Driver Provider)
     *
     * @param platform - pass platformType for e.g. chrome
     * @return WebDriverProvider
     */
    private WebDriverProvider createLocalDriverProvider(PlatformType platform) {
        WebDriverProvider webDriverProvider = null;
        // All eight PlatformType constants are handled. Mobile platforms go to a local Appium
        // server at appium.server.url with platform-specific capabilities, while desktop browsers
        // use providers that take no capabilities from this class.
        switch (platform) {
            case ANDROID:
                webDriverProvider = new LocalAppiumDriverProvider(getLocalAndroidCapabilities(), getConfiguration("appium.server.url"));
                break;
            case NATIVE_ANDROID:
                webDriverProvider = new LocalAppiumDriverProvider(getLocalNativeAndroidCapabilities(), getConfiguration("appium.server.url"));
                break;
            case IOS:
                webDriverProvider = new LocalAppiumDriverProvider(getLocalIOSCapabilities(), getConfiguration("appium.server.url"));
                break;
            case NATIVE_IOS:
                webDriverProvider = new LocalAppiumDriverProvider(getLocalNativeIOSCapabilities(), getConfiguration("appium.server.url"));
                break;
            case CHROME:
                // Passes the enum name "CHROME" as the browser identifier.
                webDriverProvider = new InternalResourceWebDriverProvider(PlatformType.CHROME.toString());
                break;
            case FIREFOX:
                webDriverProvider = new FirefoxWebDriverProvider();
                break;
            case IEXPLORE:
                webDriverProvider = new InternalResourceWebDriverProvider("internet explorer");
                break;
            case SAFARI:
                webDriverProvider = new InternalResourceWebDriverProvider("safari");
                break;
            default:
                webDriverProvider = new FirefoxWebDriverProvider();
                break;
        }
        return webDriverProvider;
    }

    /**
     * Initiate driver for grid (defines desired capabilities and other Driver configurations, setting up appropriate Driver Provider)
     *
     * @param platform - pass platformType for e.g. chrome
     * @return WebDriverProvider
     */
    private WebDriverProvider createGridDriverProvider(PlatformType platform) {
        // Checks before any capabilities are built: junit's Assert.fail throws
        // AssertionFailedError, so a blank or absent grid.hub.url never reaches
        // GridDriverProvider.
        String gridHubURL = getConfiguration("grid.hub.url");
        if (gridHubURL == null || gridHubURL.isEmpty()) {
            Assert.fail("Must Provide grid.hub.url value at run time");
        }
        DesiredCapabilities capabilities = getGridProviderCapabilities(platform);
        return new GridDriverProvider(capabilities, gridHubURL);
    }

    /**
     * Initiate driver for Perfecto (defines desired capabilities and other Driver configurations, setting up appropriate Driver Provider)
     *
     * @param platform - pass platformType for e.g. chrome
     * @return WebDriverProvider
     */
    private WebDriverProvider createPerfectoDriverProvider(PlatformType platform) {
        String perfectoHubURL = getConfiguration("perfecto.hub.url");
        if (perfectoHubURL == null || perfectoHubURL.isEmpty()) {
            Assert.fail("Must Provide perfecto.hub.url value at run time");
        }
        DesiredCapabilities capabilities = getPerfectoProviderCapabilities(platform);
        // Native app platforms get a different provider class from browser sessions. Both use the
        // same capability builder, which adds app identifiers only for the native cases.
        if (platform == PlatformType.NATIVE_ANDROID || platform == PlatformType.NATIVE_IOS) {
            return new PerfectoNativeDriverProvider(capabilities, perfectoHubURL);
        }
        else {
            return new PerfectoDriverProvider(capabilities, perfectoHubURL);
        }
    }

    /**
     * Initiate driver for BrowserStack (defines desired capabilities and other Driver configurations, setting up appropriate Driver Provider)
     *
     * @param platform - pass platformType for e.g. chrome
     * @return WebDriverProvider
     */
    private WebDriverProvider createBrowserStackDriverProvider(PlatformType platform) {
        String browserStackUsername = getConfiguration("browserstack.user");
        String browserStackKey = getConfiguration("browserstack.key");
        String unformattedUrl = getConfiguration("browserstack.hub.url");
        // browserstack.hub.url is a format pattern whose first two %s placeholders receive the
        // user and then the key, so a pattern like %s:%s@host yields user:key@host.
        String browserstackHubURL = String.format(unformattedUrl, browserStackUsername, browserStackKey);
        DesiredCapabilities capabilities = getBrowserStackProviderCapabilities(platform);
        capabilities.getCapability("name");
        return new BrowserStackDriverProvider(capabilities, browserstackHubURL);
    }

    /**
     * Mobile Chrome on Android: platformName and browserName take the shown defaults unless
     * properties of the same name exist. deviceName and platformVersion must be configured, or
     * setCapability throws ProviderFactoryException.
     */
    private DesiredCapabilities getLocalAndroidCapabilities() {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities = setCapability(capabilities, "platformName", "android");
        capabilities = setCapability(capabilities, "deviceName");
        capabilities = setCapability(capabilities, "browserName", "chrome");
        capabilities = setCapability(capabilities, "platformVersion");
        return capabilities;
    }

    /**
     * Native Android app session. Unlike the browser builder, deviceName, platformVersion,
     * appPackage and appActivity are read from dotted keys such as device.name and are set even
     * when null, so a missing value is not reported here.
     */
    private DesiredCapabilities getLocalNativeAndroidCapabilities() {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities = setCapability(capabilities, "platformName", "android");
        capabilities.setCapability("deviceName", getConfiguration("device.name"));
        capabilities.setCapability("platformVersion", getConfiguration("platform.version"));
        capabilities.setCapability("appPackage", getConfiguration("app.package"));
        capabilities.setCapability("appActivity", getConfiguration("app.activity"));
        // The three-argument overload changes the capabilities object in place, so its return
        // value is not needed; noReset comes from a noReset property or defaults to "false".
        setCapability(capabilities,"noReset", "false");
        // The app capability is added only when app.location resolves; otherwise no app entry is
        // sent.
        if (null != getConfiguration("app.location")) {
            capabilities.setCapability("app",getConfiguration("app.location") );
            LOG.info("installing app from location :" + capabilities.getCapability("app"));
        }
        return capabilities;
    }

    /**
     * Mobile Safari on iOS through Appium. A clean Safari session is packed under safari.options,
     * and a few Safari-specific switches for alerts, popups and link opening are added.
     */
    private DesiredCapabilities getLocalIOSCapabilities() {
        SafariOptions options = new SafariOptions();
        options.setUseCleanSession(true);

        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities = setCapability(capabilities, "platformName", "ios");
        capabilities = setCapability(capabilities, "deviceName");
        capabilities = setCapability(capabilities, "browserName", "safari");
        capabilities = setCapability(capabilities, "platformVersion");
        capabilities.setCapability("safari.options",options);

		/* If no udid specified in properties - execute on iOS emulator (udid not required), else - on real iOS device by udid) */

        String udid = getConfiguration("udid");
        // An absent or empty udid leaves the capability unset so the session targets a simulator;
        // otherwise setCapability re-reads the udid property and adds it for a real device.
        if (udid == null || udid.isEmpty()) {
            LOG.info("udid is not specified - trying to execute on IOS EMULATOR");
        }
        else {
            LOG.info("udid is specified: " + udid + " , executing on REAL device");
            capabilities = setCapability(capabilities, "udid");
        }

        //additional capabilities for iOS devices - Mobile Safari
        capabilities.setCapability("autoAcceptAlerts", "true");
        capabilities.setCapability("safariOpenLinksInBackground", true);
        capabilities.setCapability("safariAllowPopups", true);
        capabilities.setCapability("safariInitialUrl", "http://appium.io/");

        return capabilities;
    }

    /**
     * Native iOS app session built like the Android one: deviceName, udid and bundleId are copied
     * as-is, possibly null, and fullReset defaults to "false".
     */
    private DesiredCapabilities getLocalNativeIOSCapabilities() {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities = setCapability(capabilities, "platformName", "iOS");
        capabilities.setCapability("deviceName", getConfiguration("device.name"));
        capabilities.setCapability("udid", getConfiguration("udid"));
        capabilities.setCapability("bundleId", getConfiguration("bundleId"));
        setCapability(capabilities,"fullReset", "false");
        if (null != getConfiguration("app.location")) {
            capabilities.setCapability("app",getConfiguration("app.location") );
            LOG.info("installing app from location :" + capabilities.getCapability("app"));
        }
        return capabilities;
    }

    private DesiredCapabilities getGridProviderCapabilities(PlatformType browser) {
        String browserVersion = getConfiguration("browser.version");
        DesiredCapabilities capabilities = new DesiredCapabilities();
        // The platform name is lowercased into the browser name, so CHROME becomes "chrome" and
        // FIREFOX "firefox"; IEXPLORE is rewritten below to "internet explorer".
        capabilities.setBrowserName(browser.toString().toLowerCase());

        // Boolean.valueOf(null) is false, so without the system property downloads stay off; the
        // result is cached in the field.
        if (enableChromeDownload == null){
        	// configurable by command
        	enableChromeDownload = Boolean.valueOf(System.getProperty("enableChromeDownload"));
        }
        
        // specific for internet explorer
        if ("iexplore".equals(browser.toString().toLowerCase())) {
            // Internet Explorer runs on Windows with protected-mode checks ignored, CreateProcess
            // launching forced, and the -private switch passed to the browser.
            capabilities.setBrowserName("internet explorer");
            capabilities.setPlatform(Platform.WINDOWS);
            capabilities.setCapability("ignoreProtectedModeSettings", true);
            capabilities.setCapability("ie.forceCreateProcessApi", true);
            capabilities.setCapability("ie.browserCommandLineSwitches", "-private");
        }
        else if ("chrome".equals(browser.toString().toLowerCase()) && enableChromeDownload) {
            // Reached only for Chrome with downloads enabled. The block above has already filled
            // the field, so unboxing it in the condition does not throw.
            ChromeOptions options = new ChromeOptions();
            // Create a custom profile
            Map<String, Object> prefs = new HashMap<String, Object>();
            // disable popups; useful for flow that include many downloads
            prefs.put("profile.default_content_settings.popups", 0);
            // specify download location
            if (downloadLocation != null) {
                // Skipped when downloadLocation is null, which happens only without Spring
                // injection, because the @Value default supplies a directory.
                prefs.put("download.default_directory", downloadLocation);
            }
            // keep safe browsing enabled
            prefs.put("safebrowsing.enabled", "true");
            // Set some experimental options
            options.setExperimentalOption("prefs", prefs);
            options.addArguments("--test-type");
            capabilities.setCapability("chromeOptions", options);
        }
        LOG.debug("Browser chosen : " + browser);
        // An empty or missing browser.version leaves the version capability unset.
        if (StringUtils.isNotEmpty(browserVersion)) {
            LOG.debug("Browser version : " + browserVersion);
            capabilities.setVersion(browserVersion);
        }
        return capabilities;
    }

    /**
     * Perfecto credentials, device selection, wind tunnel persona and optional app are all read
     * from configuration, and unset values are passed through as null.
     */
    private DesiredCapabilities getPerfectoProviderCapabilities(PlatformType platform) {
        LOG.info("Setting param names for perfecto (capabilities)");
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities.setCapability("user", getConfiguration("perfecto.user"));
        capabilities.setCapability("password", getConfiguration("perfecto.password"));
        capabilities.setCapability("deviceName", getConfiguration("device.name"));
        capabilities.setCapability("platformName", platform.toString());
        capabilities.setCapability("platformVersion", getConfiguration("platform.version"));
        capabilities.setCapability("manufacturer", getConfiguration("manufacturer"));
        capabilities.setCapability("model", getConfiguration("model"));
        capabilities.setCapability("automationName", "Appium");

        //windtunnel configuration
        capabilities.setCapability("windTunnelPersona", getConfiguration("perfecto.persona"));
        capabilities.setCapability("windTunnelPersonaKey", getConfiguration("perfecto.persona.key"));

        // Native platforms overwrite the platformName set above, e.g. NATIVE_ANDROID becomes
        // "android"; other platforms keep the enum name, such as "ANDROID" or "IOS".
        if(platform == PlatformType.NATIVE_ANDROID) {
            capabilities.setCapability("appPackage", getConfiguration("app.package"));
            capabilities.setCapability("appActivity", getConfiguration("app.activity"));
            capabilities.setCapability("platformName", "android");
        } else if(platform == PlatformType.NATIVE_IOS) {
            capabilities.setCapability("bundleId", getConfiguration("bundleId"));
            capabilities.setCapability("udid", getConfiguration("udid"));
            capabilities.setCapability("platformName", "ios");
        }

        if (null != getConfiguration("app.location")) {
            capabilities.setCapability("app",getConfiguration("app.location") );
            LOG.info("installing app from location :" + capabilities.getCapability("app"));
        }

        capabilities.setCapability("fingerprintInstrument", "true");
        return capabilities;
    }

    private DesiredCapabilities getBrowserStackProviderCapabilities(PlatformType platform) {

        LOG.info("Setting params for browserstack (capabilities)");
        // The LocalTesting system property, compared case-insensitively, only supplies the
        // default; a browserstack.local property takes precedence inside setCapability.
        String localTesting = "false";
        if ("true".equalsIgnoreCase(System.getProperty("LocalTesting"))) {
            localTesting = "true";
        }

        DesiredCapabilities capabilities = new DesiredCapabilities();
        // The two-argument form throws if browserstack.user or browserstack.key is missing, so
        // BrowserStack runs require both.
        setCapability(capabilities, "browserstack.user");
        setCapability(capabilities, "browserstack.key");
        capabilities.setCapability("browserstack.debug", "true");
        setCapability(capabilities, "browserstack.local", localTesting);
        capabilities.setCapability("browserstack.autoWait", 0);

        capabilities.setCapability("acceptSslCerts", true);
        capabilities.setCapability("acceptSslCerts", "true");

        // Desktop browsers need browser_version, os and os_version, read from browser.version, os
        // and bs.os.version, and each is mandatory.
        if ((PlatformType.FIREFOX == platform || PlatformType.CHROME == platform || PlatformType.IEXPLORE == platform
                || PlatformType.SAFARI == platform)) {

            // IEXPLORE is sent as "IE"; the other desktop platforms send their enum names, such as
            // "CHROME".
            if(platform.toString().equals("IEXPLORE"))
                capabilities.setCapability("browser", "IE");
            else
                capabilities.setCapability("browser", platform.toString());

            setCapability(capabilities,"browser_version");
            setCapability(capabilities,"os");
            setCapability(capabilities,"os_version");
            setCapability(capabilities,"resolution", "1920x1080");
            // The session name joins a fixed prefix with getRunId, which returns run-id- followed
            // by the current epoch milliseconds, so each name carries its creation time.
            String runId = "browser-stack-Example-Corp-RunId:" + getRunId();
            capabilities.setCapability("name", runId);
            LOG.info("Run id: " + runId);

            //property added for IE only
            if (PlatformType.IEXPLORE == platform) {
                LOG.info("Setting IE enable popups to true.");
                setCapability(capabilities, "browserstack.ie.enablepopups", "true");
                setCapability(capabilities, "ie.forceCreateProcessApi", "false");
            }

            // Launches firefox with modified user-agent
            if (PlatformType.FIREFOX == platform && "true".equalsIgnoreCase(System.getProperty("customUserAgent"))) {
                // Applies only when customUserAgent is "true". The optional userAgentSuffix is
                // appended to the base string from BrowserUserAgent, and an absent suffix adds
                // nothing.
                String agentSuffix = System.getProperty("userAgentSuffix", "");
                FirefoxProfile profile = new FirefoxProfile();
                String customUserAgent = BrowserUserAgent.FIREFOX_WEB.customUserAgent() + agentSuffix;

                // custom user-agent
                profile.setPreference("general.useragent.override", customUserAgent);
                // The profile carrying the override is sent as the firefox_profile capability.
                capabilities.setCapability("firefox_profile", profile);
            }
            // Launches chrome with modified user-agent
            if (PlatformType.CHROME == platform && "true".equalsIgnoreCase(System.getProperty("customUserAgent"))) {

                String agentSuffix = System.getProperty("userAgentSuffix", "");
                ChromeOptions options = new ChromeOptions();
                String customUserAgent = BrowserUserAgent.CHROME_WEB.customUserAgent() + agentSuffix;
                // Chrome receives the user agent as a command-line argument rather than a profile
                // preference.
                options.addArguments("--user-agent=" + customUserAgent);
                capabilities.setCapability("chromeOptions", options);
            }

        } else if (PlatformType.IOS == platform) {
            // For mobile browsers
            capabilities.setCapability("browserName", "iPhone");
            // Mobile browsers are selected by a required device property. NATIVE_ANDROID and
            // NATIVE_IOS match no branch here and get only the common settings.
            capabilities.setCapability("platform", "MAC");
            setCapability(capabilities, "device");
        }
        else if (PlatformType.ANDROID == platform) {
            capabilities.setCapability("browserName", "android");
            capabilities.setCapability("platform", "ANDROID");
            setCapability(capabilities, "device");
        }
        return capabilities;
    }

    /**
     * Protected, so subclasses can override it; each call yields a new value from
     * System.currentTimeMillis().
     */
    protected String getRunId() {
        String runId = "run-id-" + System.currentTimeMillis();
        LOG.info("Run Id is set to - " + runId);
        return runId;
    }

    private DesiredCapabilities setCapability(DesiredCapabilities capabilities, String key) {
        // Maps a capability key to its property name: os_version reads bs.os.version, other
        // underscores become dots (browser_version reads browser.version), and keys without
        // underscores, such as deviceName, are looked up unchanged.
        String property = "os_version".equals(key) ? "bs.os.version" : key.replace("_", ".");
        String value = getConfiguration(property);
        if (value == null) {
            // There is no fallback here, unlike the three-argument overload, so a missing required
            // property stops provider creation.
            throw new ProviderFactoryException("Must provide property " + property
                    + " in either the run configuration or a property file.");
        }
        capabilities.setCapability(key, value);
        return capabilities;
    }

    /**
     * Uses the same key-to-property mapping as above, but a missing property uses def; e.g.
     * resolution with no configured value becomes "1920x1080".
     */
    private DesiredCapabilities setCapability(DesiredCapabilities capabilities, String key, String def) {
        String property = "os_version".equals(key) ? "bs.os.version" : key.replace("_", ".");
        String value = getConfiguration(property);
        if (value == null) {
            capabilities.setCapability(key, def);
        } else {
            capabilities.setCapability(key, value);
        }
        return capabilities;
    }
    
    private String getConfiguration(String key){
    	// System.getProperty(key, fallback) returns the -D value when present and otherwise the
    	// Environment's value, which may be null; without an Environment only system properties
    	// are consulted.
    	return env != null ? System.getProperty(key, env.getProperty(key)) : System.getProperty(key);
    }
}
