/*
 * selectImage() shows a two-item dialog. The choice goes to requestSource, which either starts the
 * pick at once or asks for the permission under the same request code, so
 * onRequestPermissionsResult can resume the same source. onActivityResult turns the result into a
 * file in the app cache and returns its path.
 */
package com.lannoren.appmakerstorenative.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.lannoren.appmakerstorenative.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the camera (request code 111) or the gallery (112) for a fragment, asking
 * the permission the source needs first. The fragment forwards its permission and activity
 * results here; the picture comes back as a local file path.
 */
public class ChooseImageHelper {
    /**
     * These serve as both permission and activity request codes, so the fragment must not use 111
     * or 112 for anything else.
     */
    private static final int REQUEST_CAMERA = 111;
    private static final int REQUEST_GALLERY = 112;

    private final Fragment mFragment;

    public ChooseImageHelper(Fragment fragment) {
        mFragment = fragment;
    }

    public void selectImage() {
        Context context = mFragment.getActivity();
        // A detached fragment has no activity, so nothing is shown.
        if (context == null) return;
        CharSequence[] sources = {context.getString(R.string.utils_image_from_camera), context.getString(R.string.utils_image_from_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.utils_choose_image)
                .setItems(sources, (dialog, which) -> requestSource(which == 0 ? REQUEST_CAMERA : REQUEST_GALLERY))
                .show();
    }

    private void requestSource(int requestCode) {
        String permission = getPermission(requestCode);
        // If no permission is needed (the gallery from Android 13 on) or it is already granted,
        // the picker starts at once.
        if (permission == null || PermissionUtils.hasPermission(mFragment.getActivity(), permission)) {
            startPick(requestCode);
        } else {
            // The answer goes to the fragment's own onRequestPermissionsResult, which must forward
            // it here.
            mFragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    // The gallery needs no storage permission from Android 13 on
    private static String getPermission(int requestCode) {
        if (requestCode == REQUEST_CAMERA) return Manifest.permission.CAMERA;
        return Build.VERSION.SDK_INT < 33 ? Manifest.permission.READ_EXTERNAL_STORAGE : null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, an empty result from a cancelled request or another code does nothing, and no
        // error is shown.
        if ((requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY)
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPick(requestCode);
        }
    }

    private void startPick(int requestCode) {
        Intent intent;
        if (requestCode == REQUEST_CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            // Lets the user pick from any app that offers images.
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            // If no app can handle the intent, an error toast is shown instead of a crash.
            mFragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(mFragment.getActivity(), R.string.utils_no_app_for_action);
        }
    }

    /**
     * Returns the path of a local copy of the picked picture, or null for a cancelled pick or a
     * result that is not this helper's.
     */
    public String onActivityResult(int requestCode, Intent data) {
        Context context = mFragment.getActivity();
        // A null intent, as after a cancelled pick, returns null.
        if (context == null || data == null) return null;
        try {
            if (requestCode == REQUEST_CAMERA) {
                // Without an output file the camera returns the photo in the "data" extra
                Object photo = data.getExtras() == null ? null : data.getExtras().get("data");
                if (!(photo instanceof Bitmap)) return null;
                File file = newImageFile(context);
                // The extra bitmap is only a small thumbnail; it is stored as a JPEG at quality 95
                // in a new cache file.
                try (OutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                return file.getAbsolutePath();
            }
            if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                Uri uri = data.getData();
                // A file URI is already a local path and is returned without copying.
                if ("file".equals(uri.getScheme())) return uri.getPath();
                File file = newImageFile(context);
                // A content URI is copied in 8 KB chunks and both streams are closed even on
                // failure; a null input stream returns null.
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) return null;
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                return file.getAbsolutePath();
            }
        } catch (IOException | SecurityException e) {
            TagLog.e(this, "Picture not read: " + e.getMessage());
        }
        return null;
    }

    private static File newImageFile(Context context) {
        // Named by the current time in ms, e.g. picked_123.jpg at time 123.
        return new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
    }
}
