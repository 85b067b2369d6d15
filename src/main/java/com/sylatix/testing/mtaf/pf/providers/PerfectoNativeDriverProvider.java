/*
 * Opens native app sessions on a remote device hub through Appium and picks the Android or iOS
 * driver from the platformName capability. It then closes and relaunches the app so each session
 * starts it afresh. The driver goes into the provider's delegate, or null if construction fails.
 * saveScreenshotTo dumps the page source to a text file next to the screenshot folder, then writes
 * the screenshot, and logs errors from both steps.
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
import org.apache.log4j.Logger;
import org.jbehave.web.selenium.RemoteWebDriverProvider;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;

public class PerfectoNativeDriverProvider extends RemoteWebDriverProvider {

	private static Logger logger = Logger.getLogger(PerfectoNativeDriverProvider.class);

	private String perfectoHubUrl;
	/**
	 * Held for initialize, which reads platformName from it and passes it to the driver
	 * constructor.
	 */
	private final DesiredCapabilities desiredCapabilities;

	public PerfectoNativeDriverProvider(final DesiredCapabilities desiredCapabilities, final String perfectoHubUrl) {
		super(desiredCapabilities);
		this.desiredCapabilities = desiredCapabilities;
		this.perfectoHubUrl = perfectoHubUrl;
	}

	public URL createRemoteURL() throws MalformedURLException {
		return new URL(perfectoHubUrl);
	}

	@Override
	public void initialize() {
		logger.info("Initializing Perfecto Native Driver Provider");
		final URL url;
		AppiumDriver appiumDriver = null;
		try {
			url = createRemoteURL();
			final String platformExecution = Preconditions.checkNotNull(
					desiredCapabilities.getCapability("platformName").toString().toLowerCase(),
					"platform name couldn't be null");
			// Compared after lower-casing, so "iOS" still reaches the ios branch.
			if (platformExecution.equals("android")) {
				appiumDriver = new AndroidDriver(url, desiredCapabilities);
				logger.info("Perfecto Android Driver: Closing Application");
				// Closing and then launching restarts the app under test, so a scenario does not
				// begin on whatever screen the device session left open.
				appiumDriver.closeApp();
				logger.info("Perfecto Android Driver: Launching Application");
				appiumDriver.launchApp();
			} else if (platformExecution.equals("ios")) {
				appiumDriver = new IOSDriver(url, desiredCapabilities);
				logger.info("Perfecto IOS Driver: Closing Application");
				appiumDriver.closeApp();
				logger.info("Perfecto IOS Driver: Launching Application");
				appiumDriver.launchApp();
			} else {
				throw new RuntimeException("invalid os type was set");
			}
		} catch (final Throwable e) {
			logger.error("************ Perfecto Native Driver Initialization Failure ************");
			e.printStackTrace(System.err);
		}
		delegate.set(appiumDriver);
	}

	@Override
	public boolean saveScreenshotTo(String pathName) {
		WebDriver driver = get();
		File targetFile = new File(pathName);
		try {
			// Two directories above the screenshot, so reports/shots/failed-scenario-7.png gives
			// reports/failureHtmlFolder.
			File htmlGrabFolder = new File(targetFile.getParentFile().getParentFile().getCanonicalFile()
					+ File.separator + "failureHtmlFolder");
			if (!htmlGrabFolder.exists()) {
				htmlGrabFolder.mkdirs();
			}
			// Here the file is html_failure_file_7.txt; without both markers, substringBetween
			// returns null and the name becomes html_failure_file_null.txt.
			File htmlFile = new File(htmlGrabFolder.getCanonicalPath() + File.separator + "html_failure_file_"
					+ StringUtils.substringBetween(targetFile.getName(), "failed-scenario-", ".png") + ".txt");
			htmlFile.createNewFile();
			FileUtils.writeStringToFile(htmlFile, get().getPageSource());
		} catch (IOException e) {
			logger.error("************ Perfecto Native Driver failing in saving screen shot ************");
			e.printStackTrace();
		}
		if (driver instanceof TakesScreenshot) {
			// The result is cast to AppiumDriver, so a delegate of another type fails this cast.
			driver = new Augmenter().augment(driver);
			byte[] data = (byte[]) ((AppiumDriver) driver).getScreenshotAs(OutputType.BYTES);
			// Create missing parent dirs
			targetFile.getParentFile().mkdirs();
			try {
				targetFile.createNewFile();
				FileUtils.writeByteArrayToFile(targetFile, data);
				return true;
			} catch (IOException e) {
				logger.error("************ Perfecto Native Driver failing in saving screen shot ************");
				throw new RuntimeException("Can't save file", e);
			}
		}
		return false;
	}

}
