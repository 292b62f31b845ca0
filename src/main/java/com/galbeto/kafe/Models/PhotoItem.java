package com.galbeto.kafe.Models;

import org.litepal.crud.DataSupport;

/**
 * A gallery photo of the current user, keyed by the server's image id.
 */
public class PhotoItem extends DataSupport {

    private int id;
    private int imageId;
    private String url;

    public void setId(int id) {
        this.id = id;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
