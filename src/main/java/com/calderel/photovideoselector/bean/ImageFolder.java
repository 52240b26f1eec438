/*
 * Holds one folder of images (name, path, a cover item and the item list) and treats two folders
 * as equal when both their path and name match, ignoring case.
 */
package com.calderel.photovideoselector.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageFolder implements Serializable {
    public String name; //当前文件夹的名字
    public String path; //当前文件夹的路径
    public ImageItem cover;//第一个图片
    public ArrayList<ImageItem> images;//文件夹下的图片

    @Override
    public boolean equals(Object o) {
        // An argument of another type makes the cast throw; the exception is printed and
        // Object.equals (identity) decides instead.
        try {
            ImageFolder other = (ImageFolder) o;
            return path.equalsIgnoreCase(other.path) && name.equalsIgnoreCase(other.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
