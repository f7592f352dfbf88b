/*
 * Reads the belvevik.sequence properties while bean definitions are being built, and registers one
 * generator bean for each configured qualifier, each wrapping its own MySQL max-value incrementer.
 * Spring supplies the Environment through setEnvironment before it calls registerBeanDefinitions.
 * That method binds the properties into Sequence and Generator objects and turns every qualifier
 * into a bean definition, which the container later instantiates and autowires by that qualifier.
 */
package cn.belvevik.autoconfigure.sequence;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AutowireCandidateQualifier;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.jdbc.support.incrementer.MySQLMaxValueIncrementer;

public class SequenceGeneratorRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Binding target for the belvevik.sequence prefix; generators maps to an indexed list such as
     * belvevik.sequence.generators[0].
     */
    public static class Sequence {

        private List<Generator> generators;

        public List<Generator> getGenerators() {
            return generators;
        }

        public void setGenerators(List<Generator> generators) {
            this.generators = generators;
        }

    }

    public static class Generator {

        /**
         * Fully qualified class name of the bean to create; that class must accept a
         * maxValueIncrementer property, because every definition sets one.
         */
        private String sequenceGenerator;

        /**
         * Bean name of the DataSource. It is resolved only when the incrementer is created, so it
         * need not be defined yet at registration time.
         */
        private String datasource;

        /**
         * Optional; when null, the incrementer keeps its own default cache size.
         */
        private Integer cacheSize;

        /**
         * Each entry yields a separate bean and a separate sequence table.
         */
        private String[] qualifiers;

        public String getSequenceGenerator() {
            return sequenceGenerator;
        }

        public void setSequenceGenerator(String sequenceGenerator) {
            this.sequenceGenerator = sequenceGenerator;
        }

        public String getDatasource() {
            return datasource;
        }

        public void setDatasource(String datasource) {
            this.datasource = datasource;
        }

        public Integer getCacheSize() {
            return cacheSize;
        }

        public void setCacheSize(Integer cacheSize) {
            this.cacheSize = cacheSize;
        }

        public String[] getQualifiers() {
            return qualifiers;
        }

        public void setQualifiers(String[] qualifiers) {
            this.qualifiers = qualifiers;
        }

    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Binder binder = Binder.get(environment);
        // The block must bind: BindResult.get() throws when no belvevik.sequence properties exist.
        BindResult<Sequence> sequence = binder.bind("belvevik.sequence", Sequence.class);

        List<Generator> generators = sequence.get().getGenerators();
        for (Generator generator : generators) {
            // One generator bean per qualifier, each backed by its own MySQL sequence table "seq_<qualifier>"
            for (String qualifier : generator.getQualifiers()) {
                RootBeanDefinition def = new RootBeanDefinition();
                def.setBeanClassName(generator.getSequenceGenerator());
                // Passed below as a property value, this definition becomes a private inner bean
                // of def rather than a separately registered bean.
                RootBeanDefinition inner = new RootBeanDefinition();
                inner.setBeanClassName(MySQLMaxValueIncrementer.class.getName());
                if (generator.getCacheSize() != null) {
                    inner.getPropertyValues().addPropertyValue("cacheSize", generator.getCacheSize());
                }
                // The sequence table keeps its counter in a column named value.
                inner.getPropertyValues().addPropertyValue("columnName", "value");
                inner.getPropertyValues().addPropertyValue("dataSource", new RuntimeBeanReference(generator.getDatasource()));
                inner.getPropertyValues().addPropertyValue("incrementerName", "seq_" + qualifier);
                def.getPropertyValues().addPropertyValue("maxValueIncrementer", inner);
                // Lets injection points select this bean with @Qualifier naming the qualifier
                // string.
                def.addQualifier(new AutowireCandidateQualifier(Qualifier.class, qualifier));
                // For qualifier order this registers bean sequenceGenerator#order over table
                // seq_order; a qualifier listed twice produces the same bean name.
                registry.registerBeanDefinition("sequenceGenerator#" + qualifier, def);
            }
        }
    }

}
