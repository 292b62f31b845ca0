package com.galbeto.kafe.Utils.BitmapUtils.EasyImage;

import java.io.File;
import java.util.List;

/**
 * Receives the outcome of EasyImage.handleActivityResult. Only onImagesPicked must be written;
 * errors and cancels are ignored unless overridden.
 */
public abstract class DefaultCallback {

    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    /**
     * The picked images as files of the app's cache, which the receiver may change or delete.
     */
    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);

    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
