/*
 * An ImageView that adds nothing of its own to display photos.
 */
package com.tormeza.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows a taken photo.
 */
public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }
}
