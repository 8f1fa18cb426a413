/* Stand-in for the Android Image Cropper library (served only as an AAR): shows the picture to crop; its nested enums are the crop options MainActivity passes. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines {
        ON
    }

    public enum RequestSizeOptions {
        RESIZE_EXACT
    }

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
