package cat.gencat.ctti.canigo.arch.core.config;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Stand-in for the core module's PropertiesConfiguration, which can't be had: it reads the
 * application's properties files from the classpath, and a JVM system property of the same name
 * wins over them.
 */
public class PropertiesConfiguration {

    private final Properties properties;

    public PropertiesConfiguration(String resourceName) throws IOException {
        this.properties = PropertiesLoaderUtils.loadAllProperties(resourceName);
    }

    public String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }
}
