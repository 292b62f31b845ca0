/*
 * Callback interface that receives a picked GIF URL string through its onPicked method.
 */
package com.galbeto.kafe.Listeners;

public interface GifPickedListener {
    void onPicked(String gifUrl);
}
