package com.calderel.photovideoselector.view;

/**
 * Only the crop frame style is kept; ImagePicker.setStyle takes it.
 */
public class CropImageView {

    public enum Style {
        RECTANGLE
    }
}
