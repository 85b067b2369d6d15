package com.sylatix.testing.mtaf.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;

import com.sylatix.testing.mtaf.pf.configuration.MTAFProviderFactoryConfiguration;
import com.sylatix.testing.mtaf.pf.factory.ProviderFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jbehave.web.selenium.WebDriverProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.HasCapabilities;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds the factory as Spring does, sets system properties for one test only, and starts
 * stubs/WebDriverStandIn.java once per test run on a free port of this machine.
 */
public abstract class ProviderTestBase {

    private static int standInPort;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> properties = new ArrayList<>();
    private final List<WebDriverProvider> started = new ArrayList<>();

    protected static synchronized String hubUrl() throws Exception {
        if (standInPort == 0) {
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                standInPort = socket.getLocalPort();
            }
            Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/WebDriverStandIn.java", String.valueOf(standInPort)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            assertThat(line, containsString("listening"));
        }
        return "http://localhost:" + standInPort + "/wd/hub";
    }

    protected static int standInPort() throws Exception {
        hubUrl();
        return standInPort;
    }

    protected static ProviderFactory springFactory() {
        return new AnnotationConfigApplicationContext(MTAFProviderFactoryConfiguration.class)
                .getBean("providerFactory", ProviderFactory.class);
    }

    protected void property(String key, String value) {
        properties.add(key);
        System.setProperty(key, value);
    }

    /** Initializes the provider; it is ended after the test. */
    protected <T extends WebDriverProvider> T open(T provider) {
        provider.initialize();
        started.add(provider);
        return provider;
    }

    protected static Map<String, ?> capabilities(WebDriverProvider provider) {
        return ((HasCapabilities) provider.get()).getCapabilities().asMap();
    }

    /** The failure screenshot and the page source two folders above it, as a story run saves them. */
    protected void assertSavesScreenshotWithSource(WebDriverProvider provider) throws Exception {
        provider.get().get("http://shop.example/cart");
        File shot = new File(tmp.getRoot(), "shots/failed-scenario-7.png");

        assertTrue(provider.saveScreenshotTo(shot.getPath()));
        assertNotNull(ImageIO.read(shot));
        String html = new String(Files.readAllBytes(
                new File(tmp.getRoot(), "failureHtmlFolder/html_failure_file_7.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals(provider.get().getPageSource(), html);
        assertThat(html, containsString("http://shop.example/cart"));
    }

    @After
    public void restore() {
        properties.forEach(System::clearProperty);
        for (WebDriverProvider provider : started) {
            provider.end();
        }
    }
}
