/*
 * Shows an info dialog with an optional image that comes from either a URL or a local file path.
 * The static helpers build the dialog through InfoDialogFragment.create with a title, a content
 * text and an image string, then pass it to show with a tag and a lifecycle owner. When the view
 * is built, onCreateView reads the image string and a file flag from the arguments. It then loads
 * the image with Glide into the main_drawable view, or hides that view when no image string is
 * present.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.InfoDialogFragment;
import com.alroto.starzplay.android.R;

import java.io.File;

public class DrawableDialog extends InfoDialogFragment<DrawableDialog, DrawableDialog.DrawableDialogHost> {
    /**
     * Filled from the "drawable_url" argument in onCreateView; a null value there hides the image
     * view.
     */
    public String drawableUrl;

    public interface DrawableDialogHost extends BaseDialogFragment.DismissListener<DrawableDialog> {
    }

    /**
     * Uses the fixed tag "ERROR" and passes no image, so onCreateView hides the image view.
     */
    public static void showErrorDialog(String title, String content, LifecycleOwner observer) {
        DrawableDialog dialog = InfoDialogFragment.create(DrawableDialog.class, DrawableDialogHost.class, title, content, null);
        show(dialog, "ERROR", observer, null);
    }

    public static void showMessageDialog(String title, String content, String tag, LifecycleOwner observer) {
        DrawableDialog dialog = InfoDialogFragment.create(DrawableDialog.class, DrawableDialogHost.class, title, content, null);
        show(dialog, tag, observer, null);
    }

    /**
     * The only helper that passes an image string to create, which leads onCreateView into its
     * image-loading branch.
     */
    public static void showMessageDialogWithExtra(String title, String content, String tag, LifecycleOwner observer, String drawableUrl) {
        DrawableDialog dialog = InfoDialogFragment.create(DrawableDialog.class, DrawableDialogHost.class, title, content, drawableUrl);
        show(dialog, tag, observer, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ImageView imageView = view.findViewById(R.id.main_drawable);
        // A layout without a main_drawable view skips all image handling and returns the view
        // unchanged.
        if (imageView != null) {
            drawableUrl = getArguments().getString("drawable_url");
            boolean isFile = getArguments().getBoolean("drawable_is_file", false);
            if (drawableUrl != null) {
                // With "drawable_is_file" set to true, the string is a path loaded as a File;
                // otherwise ImageUrlHelper treats it as a URL. The flag defaults to false when the
                // argument is absent.
                if (isFile) {
                    Glide.with(this).load(new File(drawableUrl)).into(imageView);
                } else {
                    ImageUrlHelper.loadImage(Glide.with(this), drawableUrl).into(imageView);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
