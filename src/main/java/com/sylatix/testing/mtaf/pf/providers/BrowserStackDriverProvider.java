/*
 * Supplies remote browser sessions for a hub whose address is given at construction, by overriding
 * hooks of the JBehave remote provider. createRemoteURL turns the stored string into the endpoint.
 * initialize adds a local file detector once the base class has made the driver.
 * wrapCommandExecutor can route all commands through an HTTP proxy, chosen by the useProxy,
 * proxyHost and proxyPort system properties, which are read each time an executor is wrapped.
 */
package com.sylatix.testing.mtaf.pf.providers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jbehave.web.selenium.RemoteWebDriverProvider;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.http.HttpClient;
import org.openqa.selenium.remote.internal.ApacheHttpClient;

public class BrowserStackDriverProvider extends RemoteWebDriverProvider {

    private String browserStackHubUrl;

    public BrowserStackDriverProvider(DesiredCapabilities desiredCapabilities, final String browserStackHubUrl) {
        super(desiredCapabilities);
        this.browserStackHubUrl = browserStackHubUrl;
    }

    @Override
    public void initialize() {
        // The driver exists only after the base initialize; the file detector lets file inputs
        // send files from this machine to the remote browser.
        super.initialize();
        if (get() instanceof RemoteWebDriver) {
            RemoteWebDriver driver = (RemoteWebDriver)get();
            driver.setFileDetector(new LocalFileDetector());
        }
    }

    public URL createRemoteURL() throws MalformedURLException {
        return new URL(browserStackHubUrl);
    }

    @Override
    protected CommandExecutor wrapCommandExecutor(CommandExecutor commandExecutor) {
    	// An absent property, or any text other than "true" (case ignored), keeps the base
    	// executor.
    	Boolean useProxy = Boolean.parseBoolean(System.getProperty("useProxy", "false"));
    	if (useProxy) {
	    	final HttpClientBuilder builder = HttpClientBuilder.create();
	    	final String proxyHost = System.getProperty("proxyHost");
	    	// proxyPort must hold a decimal integer such as "8080"; it is read only when useProxy
	    	// is true.
	    	final Integer proxyPort = Integer.parseInt(System.getProperty("proxyPort"));
	    	final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
	    	builder.setProxy(proxy);
	    	HttpClient.Factory factory = new ProxyHttpClientFactory(builder);
	    	// The incoming executor must be an HttpCommandExecutor or this cast throws; its server
	    	// address is reused, so only the transport changes.
	    	final URL url = ((HttpCommandExecutor)commandExecutor).getAddressOfRemoteServer();
	    	// The empty map adds no extra commands, and every HTTP client the factory makes goes
	    	// through the proxy.
	    	return new HttpCommandExecutor(new HashMap<>(), url, factory);
    	}
    	return super.wrapCommandExecutor(commandExecutor);
    }
    
    /**
     * Each createClient call builds a fresh Apache client from the shared, proxy-configured
     * builder.
     */
    private static class ProxyHttpClientFactory implements HttpClient.Factory {
        final HttpClientBuilder builder;

        public ProxyHttpClientFactory(final HttpClientBuilder builder) {
            this.builder = builder;
        }

        @Override
        public HttpClient createClient(URL url) {
            return new ApacheHttpClient(builder.build(), url);
        }
    }

   
}
