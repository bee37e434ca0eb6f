/*
 * Spring MVC serves the register and login pages at extension-less URLs by forwarding each request
 * to its static HTML file inside the server.
 */
package com.ibm.cloud.torrotix.sync;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Serves the register and login pages at /register and /login; / serves static/index.html.
 */
@Configuration
public class WebPagesConfiguration implements WebMvcConfigurer {
    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // The forward: prefix dispatches inside the server instead of resolving a template view,
        // so the browser keeps /register as its address while register.html is served.
        registry.addViewController("/register").setViewName("forward:/register.html");
        registry.addViewController("/login").setViewName("forward:/login.html");
    }
}
