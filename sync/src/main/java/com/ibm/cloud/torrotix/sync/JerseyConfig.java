/*
 * Configures Jersey under /api. It sets two bean-validation properties and registers every class
 * in RegistrationResource's package and its subpackages that carries @Path or @Provider. It also
 * adds multipart form support.
 */
package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.sync.resources.RegistrationResource;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@ApplicationPath("/api")
@Component
public class JerseyConfig extends ResourceConfig {
    public JerseyConfig() {
        String packageName = RegistrationResource.class.getPackage().getName();

        // The first property sends output validation errors back in the response entity. The
        // second skips Jersey's check of @ValidateOnExecution on overriding methods.
        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);
        property("jersey.config.beanValidation.disable.validateOnExecutableCheck.server", true);

        // Jersey's own package scan cannot read the executable jar, so Spring finds the
        // resources and providers.
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        // The scanner was created with default filters off, so only these two annotations select
        // classes; plain @Component classes are not picked up.
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (BeanDefinition bean : scanner.findCandidateComponents(packageName)) {
            // Names are resolved with this config's class loader and registered as classes, so
            // Jersey creates the instances.
            register(ClassUtils.resolveClassName(bean.getBeanClassName(), getClassLoader()));
        }
        // multipart/form-data bodies, such as the plug-in upload of PluginsResource
        register(MultiPartFeature.class);
    }
}
