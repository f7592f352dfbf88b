/*
 * Enables sequence generator registration only when a JDBC DataSource class is on the classpath
 * and belvevik.sequence.enabled is set to true; if the property is absent, nothing is imported.
 */
package cn.belvevik.autoconfigure.sequence;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnClass({ DataSource.class })
@ConditionalOnProperty(prefix = "belvevik.sequence", name = "enabled", havingValue = "true", matchIfMissing = false)
@Import(SequenceGeneratorRegistrar.class)
public class SequenceGeneratorAutoConfiguration {

}
