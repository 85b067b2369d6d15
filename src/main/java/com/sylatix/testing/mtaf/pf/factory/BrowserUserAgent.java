package com.sylatix.testing.mtaf.pf.factory;

/**
 * Base user agents for browsers started with -DcustomUserAgent=true; callers append
 * -DuserAgentSuffix.
 */
public enum BrowserUserAgent {
    FIREFOX_WEB("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:56.0) Gecko/20100101 Firefox/56.0 SitTest"),
    CHROME_WEB("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36 SitTest");

    private final String userAgent;

    BrowserUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String customUserAgent() {
        return userAgent;
    }
}
