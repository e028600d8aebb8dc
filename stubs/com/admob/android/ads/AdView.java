// Stand-in for the AdMob ad banner, an outside ad service that is not rebuilt here:
// an empty view that takes the banner's place and shows no ads.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    /**
     * Only a Context constructor; AdMob's AdView also has one taking an AttributeSet, for layout
     * XML.
     */
    public AdView(Context context) {
        super(context);
    }
}
