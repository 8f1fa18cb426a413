/* Stand-in for the gesture lock view library's painter base (the library is served only as an AAR): the colours a GestureLockView draws with. */
package com.wangnan.library.painter;

public abstract class Painter {
    public abstract int getNormalColor();

    public abstract int getPressColor();

    public abstract int getErrorColor();
}
