package com.sylatix.testing.mtaf.pf.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;

import com.sylatix.testing.mtaf.pf.ProviderTestBase;
import com.sylatix.testing.mtaf.pf.factory.PlatformType;
import com.sylatix.testing.mtaf.pf.factory.ProviderType;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** PERFECTO against the stubs/ stand-in as the cloud hub. */
public class PerfectoProviderTest extends ProviderTestBase {

    @Before
    public void perfectoCloud() throws Exception {
        property("perfecto.hub.url", hubUrl());
        property("perfecto.user", "qa@example.com");
        property("perfecto.password", "secret");
        property("device.name", "Galaxy S8");
        property("app.package", "com.example.shop");
        property("app.activity", ".MainActivity");
    }

    @Test
    public void nativeAppIsClosedAndLaunchedAgain() {
        PerfectoNativeDriverProvider provider = open((PerfectoNativeDriverProvider) springFactory().getProvider(ProviderType.PERFECTO, PlatformType.NATIVE_ANDROID));

        assertThat(provider.get().getPageSource(), containsString("running (app launched, closed, launched)"));
        assertEquals("com.example.shop", capabilities(provider).get("appPackage"));
    }

    @Test
    public void browserUsesPlainProviderWithCloudCapabilities() {
        Map<String, ?> capabilities = capabilities(open((PerfectoDriverProvider) springFactory().getProvider(ProviderType.PERFECTO, PlatformType.CHROME)));

        assertEquals("qa@example.com", capabilities.get("user"));
        assertEquals("secret", capabilities.get("password"));
        assertEquals("Galaxy S8", capabilities.get("deviceName"));
        assertEquals("Appium", capabilities.get("automationName"));
        assertEquals("true", capabilities.get("fingerprintInstrument"));
    }

    @Test
    public void failureScreenshotComesWithPageSource() throws Exception {
        assertSavesScreenshotWithSource(open(springFactory().getProvider(ProviderType.PERFECTO, PlatformType.NATIVE_ANDROID)));
    }
}
