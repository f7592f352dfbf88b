/*
 * Thin wrapper that returns the next long from the incrementer given through its setter.
 */
package cn.belvevik.autoconfigure.sequence;

import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;

public class ExampleSequenceGenerator {

    private DataFieldMaxValueIncrementer maxValueIncrementer;

    public void setMaxValueIncrementer(DataFieldMaxValueIncrementer maxValueIncrementer) {
        this.maxValueIncrementer = maxValueIncrementer;
    }

    /**
     * The setter must have been called first, otherwise the null field makes this throw.
     */
    public long nextValue() {
        return maxValueIncrementer.nextLongValue();
    }

}
