/*
 * Opens Appium sessions against a server URL given at construction, picks the Android or iOS
 * driver from the platformName capability, and stores the result in the provider's delegate.
 * saveScreenshotTo takes a failure screenshot path. It first dumps the page source to a text file
 * in a folder next to the screenshot directory, then writes the screenshot bytes.
 */
package com.sylatix.testing.mtaf.pf.providers;

import com.google.common.base.Preconditions;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jbehave.web.selenium.RemoteWebDriverProvider;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;

public class LocalAppiumDriverProvider extends RemoteWebDriverProvider {

    private String appiumUrl;
    /**
     * Kept because initialize needs the capabilities again, to read platformName and to build the
     * driver.
     */
    private final DesiredCapabilities desiredCapabilities;

    public LocalAppiumDriverProvider(final DesiredCapabilities desiredCapabilities, final String appiumUrl ) {
        super(desiredCapabilities);
        this.desiredCapabilities = desiredCapabilities;
        this.appiumUrl= appiumUrl;
    }

    public URL createRemoteURL() throws MalformedURLException {
    	return new URL(appiumUrl);
    }

    @Override
    public void initialize() {
    	final URL url;
    	AppiumDriver appiumDriver = null;
		try {      
		  url = createRemoteURL();
		  // platformName is compared in lower case, so "Android" and "ANDROID" both match.
		  final String platformExecution = Preconditions.checkNotNull(desiredCapabilities.getCapability("platformName").toString().toLowerCase(), "platform name couldn't be null");
			if(platformExecution.equals("android")){
				appiumDriver = new AndroidDriver(url, desiredCapabilities);
			}
			else if(platformExecution.equals("ios")){
				appiumDriver = new IOSDriver(url, desiredCapabilities);
			}
			else {
				throw new RuntimeException("invalid os type was set");
			}
		} catch (final Throwable e) {
			System.err.println("************ Appium Driver Initialization Failure ************");
			e.printStackTrace(System.err);
		}
		delegate.set(appiumDriver);
    } 
    
    @Override
    public boolean saveScreenshotTo(String pathName) {
        WebDriver driver = get();
        File targetFile = new File(pathName);
        try {
		    // Goes two levels up from the screenshot, so out/screenshots/failed-scenario-42.png
		    // gives out/failureHtmlFolder.
		    File htmlGrabFolder = new File(targetFile.getParentFile().getParentFile().getCanonicalFile()+ File.separator+"failureHtmlFolder");
		    if(!htmlGrabFolder.exists()){
		    	htmlGrabFolder.mkdirs();
		    }
		    // The text between "failed-scenario-" and ".png" names the file, here
		    // html_failure_file_42.txt; if either marker is missing, substringBetween returns null
		    // and the name becomes html_failure_file_null.txt.
		    File htmlFile = new File(htmlGrabFolder.getCanonicalPath()+File.separator+"html_failure_file_"+ StringUtils.substringBetween(targetFile.getName(), "failed-scenario-", ".png")+".txt" );
		    htmlFile.createNewFile();
		    FileUtils.writeStringToFile(htmlFile, get().getPageSource());
		} catch (IOException e) {
			e.printStackTrace();
		}
        if (driver instanceof TakesScreenshot) {
            // The augmented driver is cast to AppiumDriver, so this path expects the delegate to
            // be one.
            driver = new Augmenter().augment(driver);
            byte[] data = (byte[]) ((AppiumDriver) driver).getScreenshotAs(OutputType.BYTES);
            //Create missing parent dirs
            targetFile.getParentFile().mkdirs();
            try {
                targetFile.createNewFile();
                FileUtils.writeByteArrayToFile(targetFile, data);
                return true;
            }catch (IOException e){
                // Unlike the HTML dump, a failed screenshot write is rethrown; false means only
                // that the driver cannot take screenshots.
                throw new RuntimeException("Can't save file", e);
            }
        }
        return false;
    }

}
