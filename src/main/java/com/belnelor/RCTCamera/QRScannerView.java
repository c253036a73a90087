/*
 * A RelativeLayout subclass that adds nothing beyond the context constructor.
 */
package com.belnelor.RCTCamera;

import android.content.Context;
import android.widget.RelativeLayout;

public class QRScannerView extends RelativeLayout {


    public QRScannerView(Context context) {
        super(context);
    }
}
