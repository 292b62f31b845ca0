package com.galbeto.kafe.Models;

import org.litepal.crud.DataSupport;

/**
 * A GIF from the search; the ones picked in a chat are stored as the recent GIFs.
 */
public class GifItem extends DataSupport {

    private String url;
    private String gifId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setGifId(String gifId) {
        this.gifId = gifId;
    }

    /**
     * Keeps one row per GIF id.
     */
    public void saveGif() {
        saveOrUpdate("gifid = ?", gifId);
    }
}
