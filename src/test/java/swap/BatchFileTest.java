/*
 * Checks BatchFile.checkVariantName against a list of existing names; a null list is used where no
 * existing names are given.
 */
package swap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class BatchFileTest {

    @Test
    public void variantNamesFollowTheRules() {
        BatchFile bf = new BatchFile();
        ArrayList<String> current = new ArrayList<>(Arrays.asList("v_2020"));
        // A new name is accepted, and the same name as an existing one is rejected. "V1", the
        // empty name and the 31-character name are rejected, while "A-b" is accepted.
        assertTrue(bf.checkVariantName("v_2021", current));
        assertFalse(bf.checkVariantName("v_2020", current));
        assertFalse(bf.checkVariantName("V1", current));
        assertFalse(bf.checkVariantName("", current));
        assertFalse(bf.checkVariantName("a234567890123456789012345678901", null));
        assertTrue(bf.checkVariantName("A-b", null));
    }
}
