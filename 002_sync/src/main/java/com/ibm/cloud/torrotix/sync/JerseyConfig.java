package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.sync.resources.RegistrationResource;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.stereotype.Component;

/**
 * Serves the resources in RegistrationResource's package under /api.
 */
@ApplicationPath("/api")
@Component
public class JerseyConfig extends ResourceConfig {
    public JerseyConfig() {
        String packageName = RegistrationResource.class.getPackage().getName();

        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);
        property("jersey.config.beanValidation.disable.validateOnExecutableCheck.server", true);
        property("jersey.config.server.provider.packages", packageName);

        // The false argument turns off recursive scanning, so classes in subpackages are not
        // registered.
        packages(false, new String[] {packageName});
        // multipart/form-data bodies, such as the plug-in upload of PluginsResource
        register(MultiPartFeature.class);
    }
}
