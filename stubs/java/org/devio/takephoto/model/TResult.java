/* Stand-in for the TakePhoto library (served only as an AAR): the photos one call returned. */
package org.devio.takephoto.model;

import java.util.ArrayList;

public class TResult {
    private ArrayList<TImage> images;

    public TResult(ArrayList<TImage> images) {
        this.images = images;
    }

    public TImage getImage() {
        return images.isEmpty() ? null : images.get(0);
    }

    public ArrayList<TImage> getImages() {
        return images;
    }
}
