package com.calderel.util;

import static org.junit.Assert.assertEquals;

import com.calderel.photovideoselector.util.CommonUtil;
import com.calderel.safebox.Constants;
import com.calderel.safebox.ImageMetaData;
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
        for (String name : new String[]{"20.anBn", "100.anBn", "3.cG5n", "100.bXA0", "note.txt"}) {
            TestFiles.write(folder + name, TestFiles.JPG_HEAD);
        }
        assertEquals(Arrays.asList(folder + "3.cG5n", folder + "20.anBn", folder + "100.anBn"),
                ImageUtil.getEncryptedImages(folder));
    }

    @Test
    public void sharedPreferenceUtilKeepsEachType() {
        SharedPreferenceUtil sp = new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "PHOTO_Trip");
        ImageMetaData metaData = new ImageMetaData("/dcim/a.jpg");
        metaData.setSrcVideoPath("/dcim/a.mp4");
        metaData.setSrcFolderPath("/vault/Trip/1.anBn");
        sp.putData("name", "Trip");
        sp.putData("num", 3);
        sp.putData("time", 1700000000000L);
        sp.putData("rate", false);
        sp.putData("/vault/Trip/1.anBn", metaData);

        SharedPreferenceUtil again = new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "PHOTO_Trip");
        assertEquals("Trip", again.getData("name", ""));
        assertEquals(Integer.valueOf(3), again.getData("num", -1));
        assertEquals(Long.valueOf(1700000000000L), again.getData("time", 0L));
        assertEquals(Boolean.FALSE, again.getData("rate", true));
        ImageMetaData read = again.getData("/vault/Trip/1.anBn", new ImageMetaData(""));
        assertEquals(Arrays.asList("/dcim/a.jpg", "/dcim/a.mp4", "/vault/Trip/1.anBn"),
                Arrays.asList(read.srcPath, read.srcVideoPath, read.inSrcFolderPath));
        assertEquals("", again.getData("missing", new ImageMetaData("")).srcPath);
    }

    @Test
    public void encryptAndDecryptPostfixMapsStayInverse() {
        assertInverse(Constants.getEncryptFilePostFixMap(), Constants.getDecryptFilePostFixMap());
        assertInverse(CommonUtil.getEncryptFilePostFixMap(), CommonUtil.getDecryptFilePostFixMap());
        assertEquals(Constants.getEncryptFilePostFixMap(), CommonUtil.getEncryptFilePostFixMap());
    }

    private static void assertInverse(Map<String, String> encrypt, Map<String, String> decrypt) {
        assertEquals(encrypt.size(), decrypt.size());
        for (Map.Entry<String, String> entry : encrypt.entrySet()) {
            assertEquals(entry.getKey(), decrypt.get(entry.getValue()));
        }
    }
}
