package com.sylatix.testing.mtaf.pf.example;

import com.sylatix.testing.mtaf.pf.configuration.MTAFProviderFactoryConfiguration;
import com.sylatix.testing.mtaf.pf.factory.PlatformType;
import com.sylatix.testing.mtaf.pf.factory.ProviderFactory;
import com.sylatix.testing.mtaf.pf.factory.ProviderType;

import org.jbehave.web.selenium.WebDriverProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs one provider as a JBehave story run does with this library.
 * Arguments: ProviderType PlatformType url [screenshot path]; the providers' properties come as -D.
 */
public class ProviderExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MTAFProviderFactoryConfiguration.class)) {
            ProviderFactory factory = context.getBean("providerFactory", ProviderFactory.class);
            WebDriverProvider provider = factory.getProvider(ProviderType.valueOf(args[0]), PlatformType.valueOf(args[1]));
            provider.initialize();
            try {
                provider.get().get(args[2]);
                System.out.println("Page title: " + provider.get().getTitle());
                if (args.length > 3) {
                    System.out.println("Screenshot saved to " + args[3] + ": " + provider.saveScreenshotTo(args[3]));
                }
            } finally {
                provider.end();
            }
        }
    }
}
