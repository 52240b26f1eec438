package com.calderel.photovideoselector.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String path;           //the file's path
    public boolean viewFromByte;  //the file is kept encrypted: decrypt before showing, encrypt again after
    public boolean forVideo;      //the item is a video page (a video with its cover) rather than a photo
}
