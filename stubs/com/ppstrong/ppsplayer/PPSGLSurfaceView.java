// Stand-in for the P2P camera player library's video surface (a renderer, not rebuilt): a plain
// view the player previews into.
package com.ppstrong.ppsplayer;

import android.content.Context;
import android.view.View;

public class PPSGLSurfaceView extends View {
    public PPSGLSurfaceView(Context context) {
        super(context);
    }
}
