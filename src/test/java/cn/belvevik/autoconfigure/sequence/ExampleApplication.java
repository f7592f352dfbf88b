/*
 * Starts a Spring application configured only through auto-configuration, then prints two
 * consecutive values from every ExampleSequenceGenerator bean in the context. The try block closes
 * the context once printing ends.
 */
package cn.belvevik.autoconfigure.sequence;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

// No component scan: as in a user's application, only AutoConfiguration.imports brings in this project.
@SpringBootConfiguration
@EnableAutoConfiguration
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // Each bean is printed with its name, and its two nextValue calls run left to right,
            // so the second value printed is the later draw.
            context.getBeansOfType(ExampleSequenceGenerator.class).forEach((name, generator) ->
                    System.out.println(name + ": " + generator.nextValue() + ", " + generator.nextValue()));
        }
    }

}
