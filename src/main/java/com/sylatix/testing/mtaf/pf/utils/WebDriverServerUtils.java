/*
 * Prepares a browser's WebDriver server executable and returns its path. The nested enum maps a
 * browser name to the bundled executable's resource name, a prefix, a system property name and a
 * driver class. On a first execution, prepareWebDriverServer kills running driver processes that
 * match the prefix and deletes old matching copies from the temp folder. In every case it then
 * copies the bundled executable from classpath resources into a new temp file. Each step branches
 * on whether the os.name property starts with "mac".
 */
package com.sylatix.testing.mtaf.pf.utils;

import com.sylatix.testing.mtaf.pf.providers.MastercardInternetExplorerDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;

public class WebDriverServerUtils {
    private static final Logger LOG = Logger.getLogger(WebDriverServerUtils.class);

    /**
     * Each constant holds the browser name used for lookup, the resource file name under
     * /webdriver/, a prefix, a system property name and a driver class. The prefix is used in
     * three places: it names the temp file, it starts the deletion regex and it is the
     * process-name pattern when killing.
     */
    public enum WebDriverServer {
        SAFARI("safari", "null", "null", "null", SafariDriver.class),
        CHROME("chrome", "chromedriver.exe", "chromedriver", "webdriver.chrome.driver", ChromeDriver.class),
        INTERNET_EXPLORER("internet explorer", "IEDriverServer.exe", "IEDriverServer", "webdriver.ie.driver", MastercardInternetExplorerDriver.class);

        private final String browserName;
        private final String webDriverExecutable;
        private final String webDriverExecutablePrefix;
        private final String webDriverPathProp;
        private final Class<? extends RemoteWebDriver> driverClass;

        WebDriverServer(String browserName, String webDriverExecutable, String webDriverExecutablePrefix, String webDriverPathProp, Class<? extends RemoteWebDriver> driverClass) {
            this.browserName = browserName;
            this.webDriverExecutable = webDriverExecutable;
            this.webDriverExecutablePrefix = webDriverExecutablePrefix;
            this.webDriverPathProp = webDriverPathProp;
            this.driverClass = driverClass;
        }

        /**
         * Linear scan compared case-insensitively, so "Chrome" or "CHROME" both return CHROME. An
         * unknown name returns null, and so does a null argument, because equalsIgnoreCase(null)
         * is false.
         */
        public static WebDriverServer getWebDriver(String browser) {
            for (WebDriverServer webdriver : WebDriverServer.values())
                if (webdriver.getBrowserName().equalsIgnoreCase(browser))
                    return webdriver;

            return null;
        }

        public String getWebDriverExecutablePrefix() {
            return webDriverExecutablePrefix;
        }


        public String getBrowserName() {
            return browserName;
        }

        public String getWebDriverExecutable() {
            return webDriverExecutable;
        }

        public String getWebDriverPathProp() {
            return webDriverPathProp;
        }

        public Class<? extends RemoteWebDriver> getDriverClass() {
            return driverClass;
        }

    }

    /**
     * On first execution the order is kill, then delete, then extract. Each failure is logged and
     * rethrown unchanged, so callers see the original IOException.
     */
    public String prepareWebDriverServer(WebDriverServer webDriver, boolean firstExecution) throws IOException {
        // Stays null if extract throws, so the message logged at the generic IOException catch
        // shows a null path.
        String tempPath = null;
        if (firstExecution) {
            // Kill executable if still running
            try {
                killDriverProcessIfRunning(webDriver.getWebDriverExecutablePrefix());
            } catch (IOException e) {
                LOG.error("Failed to kill running webdriver process.", e);
                throw e;
            }

            // Delete old executables from the temp folder
            try {
                deleteWebDriverExecutable(webDriver.getWebDriverExecutablePrefix());
            } catch (IOException e) {
                LOG.error("Failed to delete webdriver executable.", e);
                throw e;
            }
        }

        try {
            tempPath = extract(webDriver);
            return tempPath;
        } catch (FileNotFoundException e1) {
            LOG.error("The Driver could not be extracted because you already have it running.", e1);
            throw e1;
        } catch (IOException e) {
            LOG.error("Failed to extract WebDriver to '" + tempPath + "'from resources.", e);
            throw e;
        }
    }


    /**
     * Returns the absolute-or-relative path given by File.getPath of a fresh temp file. The file
     * is marked for deletion when the JVM exits normally.
     */
    protected String extract(WebDriverServer webDriver) throws FileNotFoundException, IOException {
        String tempPath;
        InputStream is;
        File file;
        OutputStream os;

        // On macOS the resource is always the macos chromedriver, whichever constant is passed.
        // The file gets no suffix and receives execute, read and write permission.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
            file = File.createTempFile(webDriver.getWebDriverExecutablePrefix(), "");
            file.deleteOnExit();
            tempPath = file.getPath();
            is = getClass().getResourceAsStream("/webdriver/macos/chromedriver");

            file.setExecutable(true);
            file.setReadable(true);
            file.setWritable(true);
        } else {
            // createTempFile inserts random digits between prefix and suffix, giving a name such
            // as chromedriver48213.exe. That name is what deleteWebDriverExecutable's regex
            // matches later.
            file = File.createTempFile(webDriver.getWebDriverExecutablePrefix(), ".exe");
            file.deleteOnExit();
            tempPath = file.getPath();
            is = getClass().getResourceAsStream("/webdriver/" + webDriver.getWebDriverExecutable());

        }


        os = new FileOutputStream(file);

        // Copies in 2048-byte chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[2048];
        int read;

        try {
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            // The output closes first: a missing resource leaves the input null.
            os.close();
            is.close();
        }

        return tempPath;
    }

    /**
     * Returns false if any matching file could not be deleted, but it still attempts every file
     * rather than stopping at the first failure.
     */
    protected boolean deleteWebDriverExecutable(final String executable) throws IOException {
        // Pauses one second before listing files. In prepareWebDriverServer this runs right after
        // the kill step.
        delay();

        String tempPath = System.getProperty("java.io.tmpdir");
        boolean allDeleted = true;

        File folder = new File(tempPath);
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The prefix goes into the regex as-is. For example, "chromedriver.*\.exe" matches
                // chromedriver48213.exe in java.io.tmpdir.
                return name.matches(executable + ".*\\.exe");
            }
        });
        for (File file : files) {
            if (!file.delete()) {
                allDeleted = false;
                LOG.error("Failed on delete old webdriverserver executables.");
            }
        }
        return allDeleted;
    }


    /**
     * Always returns true when no exception occurs. Failures surface only as IOException from
     * writing the script or from starting the process.
     */
    protected boolean killDriverProcessIfRunning(String process) throws IOException {
        if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
            // Write and run a shell script that kills matching chromedriver processes
            String cmd = "#!/bin/bash\nfor KILLPID in `ps -ef | grep -ir \"chromedriver*\" | awk \'{print $2;}\'`; do kill -9 $KILLPID; done";
            File file = File.createTempFile("checkProcess", ".sh");
            file.setWritable(true);
            FileWriter fw = new FileWriter(file);
            file.setExecutable(true);
            file.setReadable(true);
            file.deleteOnExit();
            fw.write(cmd);
            fw.close();
            // The script path is run directly, which depends on the shebang line and the
            // executable flag set above.
            Process p = Runtime.getRuntime().exec(file.getAbsolutePath());

            BufferedReader input =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String tempProcess;
            // Only stderr is read. A "No such process" line is logged at info level, and nothing
            // else is acted on.
            while ((tempProcess = input.readLine()) != null) {
                if (tempProcess.contains("No such process")) {
                    LOG.info("No more chrome driver running");

                }

            }
            input.close();
        } else {
            // List matching processes through a WMI script, then kill each one found
            File file = File.createTempFile("realhowto", ".vbs");
            file.deleteOnExit();
            FileWriter fw = new FileWriter(file);

            // The script echoes the name of each process whose name is like prefix%.exe. For
            // example, IEDriverServer matches both IEDriverServer.exe and IEDriverServer48213.exe.
            String vbs = "Set WshShell = WScript.CreateObject(\"WScript.Shell\")\n"
                    + "Set locator = CreateObject(\"WbemScripting.SWbemLocator\")\n"
                    + "Set service = locator.ConnectServer()\n"
                    + "Set processes = service.ExecQuery _\n"
                    + " (\"select * from Win32_Process where name like \'" + process + "%.exe\'\")\n"
                    + "For Each process in processes\n"
                    + "wscript.echo process.Name \n" + "Next\n" + "Set WSHShell = Nothing\n";

            fw.write(vbs);
            fw.close();
            Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getAbsolutePath());
            BufferedReader input =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String tempProcess;
            while ((tempProcess = input.readLine()) != null) {
                // Each echoed line containing the prefix is treated as an image name and passed to
                // a forced taskkill.
                if (tempProcess.contains(process)) {
                    Runtime.getRuntime().exec("taskkill /F /IM " + tempProcess);
                }

            }
            input.close();
        }
        return true;
    }

    /**
     * Sleeps for one second. An interruption is logged and the method simply returns early.
     */
    private void delay() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOG.error("Failed on delay to extract webdriverserver.", e);
        }
    }
}
