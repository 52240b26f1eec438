/*
 * Checks two rules under Robolectric. ImageUtil.getEncryptedImages keeps only certain suffixes and
 * orders them by the number in the file name. The two postfix map pairs, in Constants and
 * CommonUtil, are exact inverses and agree with each other.
 */
package com.calderel.util;

import static org.junit.Assert.assertEquals;

import com.calderel.photovideoselector.util.CommonUtil;
import com.calderel.safebox.Constants;
import com.calderel.safebox.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void encryptedImagesAreOrderedByImageIdNewestLast() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/f/";
        // Only the .anBn and .cG5n files come back; 100.bXA0 and note.txt are left out.
        for (String name : new String[]{"20.anBn", "100.anBn", "3.cG5n", "100.bXA0", "note.txt"}) {
            TestFiles.write(folder + name, TestFiles.JPG_HEAD);
        }
        // Order follows the numeric stem, 3 then 20 then 100, where a plain string sort would give
        // 100, 20, 3.
        assertEquals(Arrays.asList(folder + "3.cG5n", folder + "20.anBn", folder + "100.anBn"),
                ImageUtil.getEncryptedImages(folder));
    }

    @Test
    public void encryptAndDecryptPostfixMapsStayInverse() {
        assertInverse(Constants.getEncryptFilePostFixMap(), Constants.getDecryptFilePostFixMap());
        assertInverse(CommonUtil.getEncryptFilePostFixMap(), CommonUtil.getDecryptFilePostFixMap());
        // Both packages must keep the same encrypt map.
        assertEquals(Constants.getEncryptFilePostFixMap(), CommonUtil.getEncryptFilePostFixMap());
    }

    /**
     * Equal sizes, plus every encrypt value mapping back to its own key, make decrypt the exact
     * inverse. Distinct keys force distinct values, so decrypt holds all of them and has no room
     * for extra entries.
     */
    private static void assertInverse(Map<String, String> encrypt, Map<String, String> decrypt) {
        assertEquals(encrypt.size(), decrypt.size());
        for (Map.Entry<String, String> entry : encrypt.entrySet()) {
            assertEquals(entry.getKey(), decrypt.get(entry.getValue()));
        }
    }
}
