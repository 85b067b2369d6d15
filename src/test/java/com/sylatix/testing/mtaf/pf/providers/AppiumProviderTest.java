package com.sylatix.testing.mtaf.pf.providers;

import static org.junit.Assert.assertEquals;

import com.sylatix.testing.mtaf.pf.ProviderTestBase;
import com.sylatix.testing.mtaf.pf.factory.PlatformType;
import com.sylatix.testing.mtaf.pf.factory.ProviderType;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** LOCAL mobile platforms against the stubs/ stand-in as the Appium server. */
public class AppiumProviderTest extends ProviderTestBase {

    @Before
    public void appiumServer() throws Exception {
        property("appium.server.url", hubUrl());
    }

    @Test
    public void mobileBrowsersOpenSessionsWithDeviceCapabilities() {
        property("deviceName", "Pixel 2");
        property("platformVersion", "8.1");
        LocalAppiumDriverProvider android = open((LocalAppiumDriverProvider) springFactory().getProvider(ProviderType.LOCAL, PlatformType.ANDROID));
        Map<String, ?> androidCapabilities = capabilities(android);
        assertEquals(AndroidDriver.class, android.get().getClass());
        assertEquals("Pixel 2", androidCapabilities.get("deviceName"));
        assertEquals("8.1", androidCapabilities.get("platformVersion"));
        assertEquals("chrome", androidCapabilities.get("browserName"));

        property("udid", "00008020-A1B2");
        LocalAppiumDriverProvider ios = open((LocalAppiumDriverProvider) springFactory().getProvider(ProviderType.LOCAL, PlatformType.IOS));
        Map<String, ?> iosCapabilities = capabilities(ios);
        assertEquals(IOSDriver.class, ios.get().getClass());
        assertEquals("00008020-A1B2", iosCapabilities.get("udid"));
        assertEquals("safari", iosCapabilities.get("browserName"));
    }

    @Test
    public void nativeAppsOpenSessionsWithAppCapabilities() {
        property("device.name", "Galaxy S8");
        property("platform.version", "7.0");
        property("app.package", "com.example.shop");
        property("app.activity", ".MainActivity");
        property("app.location", "/apps/shop.apk");
        Map<String, ?> android = capabilities(open(springFactory().getProvider(ProviderType.LOCAL, PlatformType.NATIVE_ANDROID)));
        assertEquals("Galaxy S8", android.get("deviceName"));
        assertEquals("7.0", android.get("platformVersion"));
        assertEquals("com.example.shop", android.get("appPackage"));
        assertEquals(".MainActivity", android.get("appActivity"));
        assertEquals("/apps/shop.apk", android.get("app"));

        property("udid", "00008020-A1B2");
        property("bundleId", "com.example.Shop");
        property("app.location", "/apps/Shop.app");
        Map<String, ?> ios = capabilities(open(springFactory().getProvider(ProviderType.LOCAL, PlatformType.NATIVE_IOS)));
        assertEquals("00008020-A1B2", ios.get("udid"));
        assertEquals("com.example.Shop", ios.get("bundleId"));
        assertEquals("/apps/Shop.app", ios.get("app"));
    }

    @Test
    public void failureScreenshotComesWithPageSource() throws Exception {
        property("device.name", "Galaxy S8");
        assertSavesScreenshotWithSource(open(springFactory().getProvider(ProviderType.LOCAL, PlatformType.NATIVE_ANDROID)));
    }
}
