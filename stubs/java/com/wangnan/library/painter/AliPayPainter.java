/* Stand-in for the gesture lock view library's AliPayPainter (the library is served only as an AAR): picks the normal, pressed and error colours. */
package com.wangnan.library.painter;

import android.graphics.Color;

public class AliPayPainter extends Painter {
    @Override
    public int getNormalColor() {
        return Color.rgb(0xCC, 0xCC, 0xCC);
    }

    @Override
    public int getPressColor() {
        return Color.rgb(0x10, 0x8E, 0xE9);
    }

    @Override
    public int getErrorColor() {
        return Color.rgb(0xF2, 0x3C, 0x3C);
    }
}
