package com.sylatix.testing.mtaf.pf.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylatix.testing.mtaf.pf.ProviderTestBase;
import com.sylatix.testing.mtaf.pf.factory.PlatformType;
import com.sylatix.testing.mtaf.pf.factory.ProviderFactory;
import com.sylatix.testing.mtaf.pf.factory.ProviderType;

import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.openqa.selenium.Platform;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;

/** GRID against the stubs/ stand-in as the hub. */
public class GridProviderTest extends ProviderTestBase {

    @Test
    public void chromeWithDownloadsEnabledCarriesDownloadPrefs() throws Exception {
        property("grid.hub.url", hubUrl());
        property("download.enabled", "true");
        property("download.location", "/data/downloads");
        GridDriverProvider provider = open((GridDriverProvider) springFactory().getProvider(ProviderType.GRID, PlatformType.CHROME));

        Map<?, ?> chromeOptions = (Map<?, ?>) capabilities(provider).get("goog:chromeOptions");
        Map<?, ?> prefs = (Map<?, ?>) chromeOptions.get("prefs");
        assertEquals("/data/downloads", prefs.get("download.default_directory"));
        assertEquals(0L, prefs.get("profile.default_content_settings.popups"));
        assertTrue(((List<?>) chromeOptions.get("args")).contains("--test-type"));
        assertTrue(((RemoteWebDriver) provider.get()).getFileDetector() instanceof LocalFileDetector);
    }

    @Test
    public void plainFactoryTakesDownloadSwitchFromSystemProperty() throws Exception {
        property("grid.hub.url", hubUrl());
        property("enableChromeDownload", "true");
        Map<?, ?> chromeOptions = (Map<?, ?>) capabilities(open(new ProviderFactory().getProvider(ProviderType.GRID, PlatformType.CHROME))).get("goog:chromeOptions");

        Map<?, ?> prefs = (Map<?, ?>) chromeOptions.get("prefs");
        assertEquals(0L, prefs.get("profile.default_content_settings.popups"));
        assertFalse(prefs.containsKey("download.default_directory"));
    }

    @Test
    public void internetExplorerSendsItsCapabilities() throws Exception {
        property("grid.hub.url", hubUrl());
        property("browser.version", "11");
        Map<String, ?> capabilities = capabilities(open(springFactory().getProvider(ProviderType.GRID, PlatformType.IEXPLORE)));

        assertEquals("internet explorer", capabilities.get("browserName"));
        assertEquals("11", capabilities.get("version"));
        assertEquals(Platform.WINDOWS, capabilities.get("platform"));
        assertEquals(true, capabilities.get("ignoreProtectedModeSettings"));
        assertEquals(true, capabilities.get("ie.forceCreateProcessApi"));
        assertEquals("-private", capabilities.get("ie.browserCommandLineSwitches"));
    }

    @Test
    public void missingHubUrlFailsBeforeAnySession() {
        try {
            springFactory().getProvider(ProviderType.GRID, PlatformType.CHROME);
            fail("a provider was built without grid.hub.url");
        } catch (AssertionFailedError expected) {
            assertEquals("Must Provide grid.hub.url value at run time", expected.getMessage());
        }
    }
}
