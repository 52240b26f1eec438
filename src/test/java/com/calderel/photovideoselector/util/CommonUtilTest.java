/*
 * Checks CommonUtil's in-place encryption on files in a temporary folder. A file with a known
 * postfix has its head replaced by the password head, and decrypting restores the head that
 * matches that postfix. Unknown postfixes and blank, empty or null paths return false and leave
 * the file untouched.
 */
package com.calderel.photovideoselector.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calderel.safebox.TestFiles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Each step must both return true and leave the expected head, so a call that reports success
     * without writing fails here.
     */
    private void roundTrip(String name, byte[] head) throws Exception {
        File file = TestFiles.write(dir.getRoot() + "/" + name, head);
        assertTrue(CommonUtil.encryptFile(file.getPath()));
        assertArrayEquals(CommonUtil.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(file));
        assertTrue(CommonUtil.decryptFile(file.getPath()));
        assertArrayEquals(head, TestFiles.head(file));
    }

    /**
     * Refusal means a false result and an unchanged JPG head.
     */
    private void refused(String name, boolean encrypt) throws Exception {
        File file = TestFiles.write(dir.getRoot() + "/" + name, TestFiles.JPG_HEAD);
        assertFalse(encrypt ? CommonUtil.encryptFile(file.getPath()) : CommonUtil.decryptFile(file.getPath()));
        assertArrayEquals(TestFiles.JPG_HEAD, TestFiles.head(file));
    }

    @Test
    public void encryptThenDecryptRestoresTheHeaderOfThePostfix() throws Exception {
        roundTrip("a.anBn", TestFiles.JPG_HEAD);
        roundTrip("b.cG5n", TestFiles.PNG_HEAD);
        roundTrip("c.bXA0", TestFiles.MP4_HEAD);
    }

    @Test
    public void unknownPostfixesAndEmptyPathsAreRefused() throws Exception {
        // Unknown postfixes are refused whether encrypting or decrypting.
        refused("d.unknownI", true);
        refused("e.unknownV", true);
        refused("f.rbm", false);
        refused("g.dW5", false);
        // A path made only of a space is refused like an empty one, and null does not throw.
        assertFalse(CommonUtil.encryptFile(" "));
        assertFalse(CommonUtil.decryptFile(""));
        assertFalse(CommonUtil.decryptFile(null));
    }
}
