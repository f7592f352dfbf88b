/*
 * Tests the sequence auto-configuration against the database. One generator is registered per
 * qualifier, each backed by its own seq_<qualifier> table. A draw moves that table by the cache
 * size. An unset cache size draws one value per call, and disabling registers nothing. The first
 * two tests use the injected context, while the last two start their own ExampleApplication with
 * command-line properties.
 */
package cn.belvevik.autoconfigure.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.annotation.DirtiesContext.ClassMode;

// Each test starts a fresh application, so every generator starts with an empty cache.
@SpringBootTest
@DirtiesContext(classMode = ClassMode.BEFORE_EACH_TEST_METHOD)
class SequenceGeneratorAutoConfigurationTest {

    @Autowired
    @Qualifier("order")
    private ExampleSequenceGenerator order;

    @Autowired
    @Qualifier("invoice")
    private ExampleSequenceGenerator invoice;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Cache size of the first configured generator entry; the draw test applies this one value to
     * both qualifiers.
     */
    @Value("${belvevik.sequence.generators[0].cache-size}")
    private long cacheSize;

    /**
     * queryForObject throws unless the table has exactly one row.
     */
    private long value(String qualifier) {
        return jdbcTemplate.queryForObject("SELECT value FROM seq_" + qualifier, Long.class);
    }

    @Test
    void eachQualifierGetsItsOwnGeneratorDrawingConsecutiveNumbers() {
        assertNotSame(order, invoice);
        for (ExampleSequenceGenerator generator : new ExampleSequenceGenerator[] { order, invoice }) {
            long first = generator.nextValue();
            // The second draw comes from the same cached block as the first, so it is exactly one
            // higher.
            assertEquals(first + 1, generator.nextValue());
        }
    }

    /**
     * Worked case: with the table at 0 and a cache size of 10, the draw returns 1 and the table
     * becomes 10. This holds only because the fresh context leaves the cache empty, forcing a
     * table update.
     */
    private void assertDrawMovesOnlyItsOwnTable(ExampleSequenceGenerator generator, String qualifier, String other) {
        long value = value(qualifier);
        long otherValue = value(other);
        assertEquals(value + 1, generator.nextValue());
        assertEquals(value + cacheSize, value(qualifier));
        assertEquals(otherValue, value(other));
    }

    @Test
    void drawMovesOnlyItsOwnTableByTheCacheSize() {
        assertDrawMovesOnlyItsOwnTable(order, "order", "invoice");
        assertDrawMovesOnlyItsOwnTable(invoice, "invoice", "order");
    }

    @Test
    void unsetCacheSizeDrawsOneAtATime() {
        // Property prefix for the first generator entry, passed as command-line arguments.
        String generator = "--belvevik.sequence.generators[0].";
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                generator + "sequence-generator=" + ExampleSequenceGenerator.class.getName(), generator + "datasource=dataSource", generator + "qualifiers=order")) {
            // Arguments evaluate left to right, so the table is read after the draw, and with no
            // cache size the two are equal.
            assertEquals(context.getBean(ExampleSequenceGenerator.class).nextValue(), value("order"));
        }
    }

    @Test
    void disabledRegistersNoGenerator() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--belvevik.sequence.enabled=false")) {
            assertTrue(context.getBeansOfType(ExampleSequenceGenerator.class).isEmpty());
        }
    }

}
