package com.alroto.handheld;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a picture for a profile avatar with the system image picker. Returns result
 * code 200 with the path of a copy of the picked image in the app's cache under "image_url" (the
 * profile form and its error dialog load it as a file), or 201 when nothing was picked or read.
 */
public class ImageChooserActivity extends Activity {
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final int RESULT_IMAGE_CHOSEN = 200;
    public static final int RESULT_NO_IMAGE = 201;

    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker is already open and its result still arrives here.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                // No picker on this device: nothing can be chosen.
                setResult(RESULT_NO_IMAGE);
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        Uri image = resultCode == RESULT_OK && data != null ? data.getData() : null;
        File copy = image == null ? null : copy(image);
        if (copy == null) {
            setResult(RESULT_NO_IMAGE);
        } else {
            Intent result = new Intent();
            result.putExtra(EXTRA_IMAGE_URL, copy.getPath());
            setResult(RESULT_IMAGE_CHOSEN, result);
        }
        finish();
    }

    /** The picked image copied into the app's cache, or null when it cannot be read. */
    private File copy(Uri image) {
        File file = new File(getCacheDir(), "avatar-" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(image); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
