/*
 * Registers a ProviderFactory bean named providerFactory and loads config/providers.properties
 * into the Spring environment, failing startup if that file is missing. The static placeholder
 * configurer resolves ${...} expressions in @Value fields such as the factory's download settings.
 */
package com.sylatix.testing.mtaf.pf.configuration;

import com.sylatix.testing.mtaf.pf.factory.ProviderFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Spring configuration class for providers
 *
 */
@Configuration
@PropertySource(value = "config/providers.properties", ignoreResourceNotFound = false)
public class MTAFProviderFactoryConfiguration {

    @Bean(name = "providerFactory")
    public ProviderFactory providerFactory() {
        return new ProviderFactory();
    }
    
    @Bean
    public static PropertySourcesPlaceholderConfigurer getPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();    
    }
}
