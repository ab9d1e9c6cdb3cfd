package cat.gencat.ctti.canigo.arch.security.saml.authentication.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * Application configuration to initialize Spring IoC context.
 */
@Configuration
@ImportResource({ "classpath:cat/gencat/ctti/canigo/arch/core/config/canigo-core.xml" })
public class AppConfig {
}
