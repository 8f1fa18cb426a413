/* Stand-in for the gesture lock view library's thumbnail view (the library is served only as an AAR): ResettingGestureLockActivity only declares a field of this type. */
package com.wangnan.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GestureLockThumbnailView extends View {
    public GestureLockThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
