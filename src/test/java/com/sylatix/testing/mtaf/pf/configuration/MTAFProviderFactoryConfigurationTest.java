package com.sylatix.testing.mtaf.pf.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylatix.testing.mtaf.pf.ProviderTestBase;
import com.sylatix.testing.mtaf.pf.factory.PlatformType;
import com.sylatix.testing.mtaf.pf.factory.ProviderFactory;
import com.sylatix.testing.mtaf.pf.factory.ProviderType;
import com.sylatix.testing.mtaf.pf.providers.BrowserStackDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.GridDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.InternalResourceWebDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.LocalAppiumDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.PerfectoDriverProvider;
import com.sylatix.testing.mtaf.pf.providers.PerfectoNativeDriverProvider;

import java.net.URL;

import org.jbehave.web.selenium.FirefoxWebDriverProvider;
import org.junit.Test;

public class MTAFProviderFactoryConfigurationTest extends ProviderTestBase {

    @Test
    public void factoryReadsProvidersFileAndSystemPropertyWins() throws Exception {
        property("deviceName", "Pixel 2");
        property("platformVersion", "8.1");
        ProviderFactory factory = springFactory();

        LocalAppiumDriverProvider fromFile = (LocalAppiumDriverProvider) factory.getProvider(ProviderType.LOCAL, PlatformType.ANDROID);
        assertEquals(new URL("http://localhost:4723/wd/hub"), fromFile.createRemoteURL());

        property("appium.server.url", "http://appium.example:4723/wd/hub");
        LocalAppiumDriverProvider fromSystem = (LocalAppiumDriverProvider) factory.getProvider(ProviderType.LOCAL, PlatformType.ANDROID);
        assertEquals(new URL("http://appium.example:4723/wd/hub"), fromSystem.createRemoteURL());
    }

    @Test
    public void eachProviderTypeGetsItsProvider() {
        property("grid.hub.url", "http://grid.example:4444/wd/hub");
        property("perfecto.hub.url", "https://cloud.perfecto.example/nexperience/perfectomobile/wd/hub");
        property("browserstack.user", "alice");
        property("browserstack.key", "secret");
        property("browser.version", "11");
        property("os", "OS X");
        property("bs.os.version", "High Sierra");
        ProviderFactory factory = springFactory();

        assertTrue(factory.getProvider(ProviderType.LOCAL, PlatformType.NATIVE_IOS) instanceof LocalAppiumDriverProvider);
        assertTrue(factory.getProvider(ProviderType.LOCAL, PlatformType.CHROME) instanceof InternalResourceWebDriverProvider);
        assertTrue(factory.getProvider(ProviderType.LOCAL, PlatformType.FIREFOX) instanceof FirefoxWebDriverProvider);
        assertTrue(factory.getProvider(ProviderType.GRID, PlatformType.SAFARI) instanceof GridDriverProvider);
        assertTrue(factory.getProvider(ProviderType.PERFECTO, PlatformType.IOS) instanceof PerfectoDriverProvider);
        assertTrue(factory.getProvider(ProviderType.PERFECTO, PlatformType.NATIVE_IOS) instanceof PerfectoNativeDriverProvider);
        assertTrue(factory.getProvider(ProviderType.BROWSERSTACK, PlatformType.SAFARI) instanceof BrowserStackDriverProvider);
    }
}
