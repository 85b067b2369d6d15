package com.sylatix.testing.mtaf.pf.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.startsWith;

import com.sylatix.testing.mtaf.pf.ProviderTestBase;
import com.sylatix.testing.mtaf.pf.factory.BrowserUserAgent;
import com.sylatix.testing.mtaf.pf.factory.PlatformType;
import com.sylatix.testing.mtaf.pf.factory.ProviderFactoryException;
import com.sylatix.testing.mtaf.pf.factory.ProviderType;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jbehave.web.selenium.WebDriverProvider;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.firefox.FirefoxProfile;

/** BROWSERSTACK against the stubs/ stand-in as the cloud hub. */
public class BrowserStackProviderTest extends ProviderTestBase {

    @Before
    public void browserStackAccount() throws Exception {
        property("browserstack.user", "alice");
        property("browserstack.key", "s3cret");
        property("browserstack.hub.url", "http://%s:%s@localhost:" + standInPort() + "/wd/hub");
        property("browser.version", "62.0");
        property("os", "Windows");
        property("bs.os.version", "10");
    }

    private WebDriverProvider openBrowserStack(PlatformType platform) {
        return open(springFactory().getProvider(ProviderType.BROWSERSTACK, platform));
    }

    @Test
    public void desktopBrowserSessionOnTheHubFromTheUrlTemplate() throws Exception {
        BrowserStackDriverProvider chrome = (BrowserStackDriverProvider) openBrowserStack(PlatformType.CHROME);
        Map<String, ?> capabilities = capabilities(chrome);

        assertEquals(new URL("http://alice:s3cret@localhost:" + standInPort() + "/wd/hub"), chrome.createRemoteURL());
        assertEquals("CHROME", capabilities.get("browser"));
        assertEquals("62.0", capabilities.get("browser_version"));
        assertEquals("Windows", capabilities.get("os"));
        assertEquals("10", capabilities.get("os_version"));
        assertEquals("1920x1080", capabilities.get("resolution"));
        assertThat((String) capabilities.get("name"), startsWith("browser-stack-Example-Corp-RunId:run-id-"));

        Map<String, ?> ie = capabilities(openBrowserStack(PlatformType.IEXPLORE));
        assertEquals("IE", ie.get("browser"));
        assertEquals("true", ie.get("browserstack.ie.enablepopups"));
    }

    @Test
    public void customUserAgentReachesChromeArgumentsAndFirefoxProfile() throws Exception {
        property("customUserAgent", "true");
        property("userAgentSuffix", " run-7");

        Map<?, ?> chromeOptions = (Map<?, ?>) capabilities(openBrowserStack(PlatformType.CHROME)).get("goog:chromeOptions");
        assertTrue(((List<?>) chromeOptions.get("args")).contains("--user-agent=" + BrowserUserAgent.CHROME_WEB.customUserAgent() + " run-7"));

        String profile = (String) capabilities(openBrowserStack(PlatformType.FIREFOX)).get("firefox_profile");
        assertEquals(BrowserUserAgent.FIREFOX_WEB.customUserAgent() + " run-7",
                FirefoxProfile.fromJson(profile).getStringPreference("general.useragent.override", null));
    }

    @Test
    public void mobileBrowsersSendTheirDevice() {
        property("device", "iPhone 8");
        Map<String, ?> ios = capabilities(openBrowserStack(PlatformType.IOS));
        assertEquals("iPhone 8", ios.get("device"));
        assertEquals("iPhone", ios.get("browserName"));

        property("device", "Samsung Galaxy S8");
        Map<String, ?> android = capabilities(openBrowserStack(PlatformType.ANDROID));
        assertEquals("Samsung Galaxy S8", android.get("device"));
        assertEquals("android", android.get("browserName"));
    }

    @Test
    public void missingCredentialFailsBeforeAnySession() {
        System.clearProperty("browserstack.key");
        try {
            springFactory().getProvider(ProviderType.BROWSERSTACK, PlatformType.CHROME);
            fail("a provider was built without browserstack.key");
        } catch (ProviderFactoryException expected) {
            assertThat(expected.getMessage(), startsWith("Must provide property browserstack.key"));
        }
    }

    @Test
    public void commandsGoThroughTheProxyWhenAsked() throws Exception {
        // Nothing answers at the hub's own address; only the proxy, played by the stand-in, does.
        property("browserstack.hub.url", "http://%s:%s@hub.invalid/wd/hub");
        property("useProxy", "true");
        property("proxyHost", "localhost");
        property("proxyPort", String.valueOf(standInPort()));

        WebDriverProvider provider = openBrowserStack(PlatformType.CHROME);
        provider.get().get("http://shop.example/");
        assertEquals("http://shop.example/", provider.get().getCurrentUrl());
    }
}
