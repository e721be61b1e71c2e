/*
 * A single JUnit 4 test that checks two plus two equals four.
 */
package sample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleTest {

    @Test
    public void adds() {
        assertEquals(4, 2 + 2);
    }
}
