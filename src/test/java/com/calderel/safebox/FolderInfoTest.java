/*
 * Checks FolderInfo's path helpers: splitting a name at its last dot, taking the parent folder's
 * name, and finding the video file that sits beside a picture with the same number.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderInfoTest {

    @Test
    public void nameAndPostfixSplitAtTheLastDotAndFolderIsTheParentName() {
        // Only the last dot splits: "1001.jpg.anBn" gives "1001.jpg" and "anBn".
        assertEquals("1001.jpg", FolderInfo.getFileName("1001.jpg.anBn"));
        assertEquals("anBn", FolderInfo.getFilePostFix("1001.jpg.anBn"));
        // With no dot, both parts are empty; a trailing dot gives an empty postfix.
        assertEquals("", FolderInfo.getFileName("noDot"));
        assertEquals("", FolderInfo.getFilePostFix("noDot"));
        assertEquals("", FolderInfo.getFilePostFix("endsInDot."));
        assertEquals("Trip", FolderInfo.getFolderNameFromSubFilePath("/x/Trip/1001.anBn"));
        // A bare name or a file directly under root has no folder name and gives "".
        assertEquals("", FolderInfo.getFolderNameFromSubFilePath("1001.anBn"));
        assertEquals("", FolderInfo.getFolderNameFromSubFilePath("/1001.anBn"));
    }

    @Test
    public void videoNameIsTheVideoBesideTheFirstPicture() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/f/";
        // Files 5 and 6 each have a video beside the picture, using two different postfixes; 7 has
        // none.
        TestFiles.write(folder + "5.anBn", TestFiles.JPG_HEAD);
        TestFiles.write(folder + "5.bXA0", TestFiles.MP4_HEAD);
        TestFiles.write(folder + "6.anBn", TestFiles.JPG_HEAD);
        TestFiles.write(folder + "6.dW5", TestFiles.MP4_HEAD);
        TestFiles.write(folder + "7.anBn", TestFiles.JPG_HEAD);
        assertEquals("5.bXA0", FolderInfo.getVideoNameFromFirstPicPath(folder + "5.anBn"));
        assertEquals("6.dW5", FolderInfo.getVideoNameFromFirstPicPath(folder + "6.anBn"));
        // A picture with no matching video, or an empty path, gives "".
        assertEquals("", FolderInfo.getVideoNameFromFirstPicPath(folder + "7.anBn"));
        assertEquals("", FolderInfo.getVideoNameFromFirstPicPath(""));
    }
}
