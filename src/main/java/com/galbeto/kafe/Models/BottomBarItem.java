package com.galbeto.kafe.Models;

/**
 * One tab of the BottomBar: the drawable shown normally and the one shown while the tab is
 * selected.
 */
public class BottomBarItem {
    private int image;
    private int selectedImage;

    public BottomBarItem(int image, int selectedImage) {
        this.image = image;
        this.selectedImage = selectedImage;
    }

    public int getImage() {
        return image;
    }

    public int getSelectedImage() {
        return selectedImage;
    }
}
