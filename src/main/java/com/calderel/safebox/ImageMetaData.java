package com.calderel.safebox;

/**
 * Only srcPath is set at construction. The other two fields stay null until their setters run.
 */
public class ImageMetaData {

    public ImageMetaData(String srcPath){this.srcPath = srcPath;}
    public void setSrcVideoPath(String srcVideoPath){this.srcVideoPath = srcVideoPath;}
    public void setSrcFolderPath(String srcFolderPath){this.inSrcFolderPath = srcFolderPath;}
    public String srcPath;
    // the source video path
    public String srcVideoPath;
    // the folder path where the image stored in
    public String inSrcFolderPath;
}
