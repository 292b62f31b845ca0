package com.galbeto.kafe.Utils.BitmapUtils.EasyImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Takes a photo with the camera app or picks one from the gallery, and hands it back as a File.
 * openCamera/openGallery start the system screen for a result; the activity passes every result
 * to handleActivityResult, which ignores request codes that are not its own.
 * <p>
 * The camera writes into the cache folder "EasyImage", shared with it through the app's
 * FileProvider (Helpers.KafeProvider, authority "&lt;package&gt;.fileprovider", paths in
 * res/xml/file_paths.xml). A gallery image is copied into the same folder. The "type" the caller
 * passes comes back in the callback.
 */
public class EasyImage {

    public enum ImageSource {
        GALLERY, CAMERA
    }

    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 7457;
    private static final int REQ_TAKE_PICTURE = 7458;

    private static final String FOLDER = "EasyImage";
    // Kept in preferences, so a result still finds its photo after the app process was restarted.
    private static final String PREFS = "easy_image";
    private static final String KEY_PHOTO = "last_photo";
    private static final String KEY_TYPE = "last_type";

    public static void openCamera(Activity activity, int type) {
        File photo = new File(getFolder(activity), "photo_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
        getPreferences(activity).edit().putString(KEY_PHOTO, photo.getAbsolutePath()).putInt(KEY_TYPE, type).commit();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
    }

    public static void openGallery(Activity activity, int type) {
        getPreferences(activity).edit().putInt(KEY_TYPE, type).commit();

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQ_TAKE_PICTURE && requestCode != REQ_PICK_PICTURE_FROM_GALLERY) {
            return;
        }
        ImageSource source = requestCode == REQ_TAKE_PICTURE ? ImageSource.CAMERA : ImageSource.GALLERY;
        int type = getPreferences(activity).getInt(KEY_TYPE, 0);

        if (resultCode != Activity.RESULT_OK) {
            // The camera's file, if any, stays for lastlyTakenButCanceledPhoto.
            callbacks.onCanceled(source, type);
            return;
        }

        File picked;
        try {
            if (source == ImageSource.CAMERA) {
                picked = takenPhoto(activity);
                getPreferences(activity).edit().remove(KEY_PHOTO).commit();
            } else {
                picked = copyToCache(activity, data);
            }
        } catch (IOException e) {
            callbacks.onImagePickerError(e, source, type);
            return;
        }
        callbacks.onImagesPicked(Collections.singletonList(picked), source, type);
    }

    /**
     * The file the last camera call was to write, or null if there is none (or it was already
     * handed out). The caller deletes it after a cancel.
     */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = getPreferences(context).getString(KEY_PHOTO, null);
        if (path == null) {
            return null;
        }
        getPreferences(context).edit().remove(KEY_PHOTO).commit();
        File photo = new File(path);
        return photo.exists() ? photo : null;
    }

    private static File takenPhoto(Context context) throws IOException {
        String path = getPreferences(context).getString(KEY_PHOTO, null);
        if (path == null) {
            throw new IOException("No photo was requested from the camera");
        }
        File photo = new File(path);
        if (!photo.exists() || photo.length() == 0) {
            throw new IOException("The camera did not write a photo");
        }
        return photo;
    }

    private static File copyToCache(Context context, Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("No image was picked");
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't read " + uri);
        }
        File file = new File(getFolder(context), "picked_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private static File getFolder(Context context) {
        File folder = new File(context.getCacheDir(), FOLDER);
        folder.mkdirs();
        return folder;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
