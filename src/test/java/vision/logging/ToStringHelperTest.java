/*
 * Checks that ToStringHelper prints the given name, then each entry as name=value in the order
 * added, inside braces, with an int array shown element by element.
 */
package vision.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToStringHelperTest {

    @Test
    public void entriesKeepTheirNamesAndOrder() {
        ToStringHelper helper = new ToStringHelper("Options", null)
                .addBoolean("enabled", true)
                .addInt("threshold", 3)
                .addValue("tags", new int[]{1, 2});

        assertEquals("Options{enabled=true, threshold=3, tags=[1, 2]}", helper.toString());
    }
}
