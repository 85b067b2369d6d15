package com.sylatix.testing.mtaf.pf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylatix.testing.mtaf.pf.utils.WebDriverServerUtils.WebDriverServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Extraction and deletion of the bundled driver copies. Killing old drivers runs only on Windows
 * (cscript, taskkill) and macOS (BSD grep reads ps output from stdin), so it is not run here.
 */
public class WebDriverServerUtilsTest {

    private final WebDriverServerUtils utils = new WebDriverServerUtils();

    private byte[] resource(String name) throws Exception {
        return IOUtils.toByteArray(getClass().getResourceAsStream(name));
    }

    @Test
    public void exeCopyIsExtractedAndDeletedWithTheOldCopies() throws Exception {
        File copy = new File(utils.extract(WebDriverServer.CHROME));
        assertTrue(copy.getName().matches("chromedriver.*\\.exe"));
        assertArrayEquals(resource("/webdriver/chromedriver.exe"), Files.readAllBytes(copy.toPath()));

        assertTrue(utils.deleteWebDriverExecutable("chromedriver"));
        assertFalse(copy.exists());
    }

    @Test
    public void macCopyIsAnExecutableCopyOfTheMacDriver() throws Exception {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            File copy = new File(utils.extract(WebDriverServer.CHROME));
            assertArrayEquals(resource("/webdriver/macos/chromedriver"), Files.readAllBytes(copy.toPath()));
            assertTrue(copy.canExecute());
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
