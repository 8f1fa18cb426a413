/* Stand-in for React Native (served only as an AAR): builds the maps handed to JS. */
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
