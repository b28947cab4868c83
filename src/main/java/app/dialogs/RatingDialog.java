/*
 * Asks the user to rate content with a star bar, then opens a ConfirmDialog2 that depends on the
 * rating. Three stars or more offers the app store, and fewer offers a feedback page. As a
 * ListenerProvider, this dialog hands confirmListener to that ConfirmDialog2. The listener closes
 * both dialogs, then opens the store or a contact-us URL depending on the confirm dialog's tag.
 * The rating is reset to 0 when the view is built and updated by onRatingChanged, and a checkbox
 * stores a do-not-show preference.
 */
package app.dialogs;

import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.activation.LoaderRegistry;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import app.content.Content;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import types.ContentType;
import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

public class RatingDialog
        extends BaseDialogFragment<RatingDialog, RatingDialog.Listener>
        implements BaseDialogFragment.ListenerProvider, RatingBar.OnRatingBarChangeListener
{
    /**
     * Holds the host activity captured in onCreateView. The checkbox handler uses it to write the
     * preference.
     */
    public FragmentActivity activity;
    public Content content;

    public CheckBox doNotShowCheckBox;

    /**
     * Holds the number of whole stars chosen. It stays 0 until the bar reports a change.
     */
    public int rating;

    public final DebouncedClickListener clickListener = new DebouncedClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(@NonNull View v)
        {
            switch (v.getId())
            {
                case R.id.rating_submit_button:
                    // The threshold picks both the texts and the tag, and confirmListener later
                    // uses the tag to choose between the app store and the contact-us page. For
                    // example, 3 stars gives "dlgGoToGoogle" and 2 gives "dlgRatingHelpUs".
                    if (rating >= 3)
                    {
                        FragmentActivity activity = getActivity();
                        String s_title = getString(R.string.care_to_share);
                        String s_message = getString(R.string.thanks_it_looks_like_the_hard_work_paid_off);
                        String s_positive = getString(R.string.rate_now);
                        String s_negative = getString(R.string.cancel);
                        int size = -1;
                        BaseDialogFragment dlg = BaseDialogFragment.create(ConfirmDialog2.class, ConfirmDialog2.Listener.class,
                                s_title, s_message, size);
                        // The button labels go into the new dialog's argument bundle before it is
                        // shown, and ConfirmDialog2 reads them there under its own keys.
                        BaseBundle extras = dlg.getArguments();
                        extras.putString(ConfirmDialog2.POSITIVE_BUTTON_TEXT, s_positive);
                        extras.putString(ConfirmDialog2.NEGATIVE_BUTTON_TEXT, s_negative);
                        String TAG = "dlgGoToGoogle";
                        BaseDialogFragment.show(dlg, TAG, activity, null);
                    }
                    else
                    {
                        FragmentActivity activity = getActivity();
                        String s_title = getString(R.string.help_us_do_better);
                        String s_message = getString(R.string.our_goal_is_a_fantastic_brand_experience_what_can_do_to_achieve_that, getString(com.leanplum.fcm.R.string.app_name));
                        String s_positive = getString(R.string.submit_feedback);
                        String s_negative= getString(R.string.cancel);
                        int size = -1;
                        BaseDialogFragment dlg = BaseDialogFragment.create(ConfirmDialog2.class, ConfirmDialog2.Listener.class,
                                s_title, s_message, size);
                        BaseBundle extras = dlg.getArguments();
                        extras.putString(ConfirmDialog2.POSITIVE_BUTTON_TEXT, s_positive);
                        extras.putString(ConfirmDialog2.NEGATIVE_BUTTON_TEXT, s_negative);
                        String TAG = "dlgRatingHelpUs";
                        BaseDialogFragment.show(dlg, TAG, activity, null);
                    }
                    break;
                case R.id.rating_checkbox_do_not_show:
                    // Stores the checkbox state on each tap, so the saved value follows the latest
                    // tick.
                    PreferencesHelper.putBoolean2(activity, "com.lg.ratings.do.not.show", doNotShowCheckBox.isChecked());
                    break;
                case R.id.rating_close_btn:
                    dismiss();
                    break;
            }
        }
    });

    @Override
    public final void onRatingChanged(@Nullable RatingBar ratingBar, float rating, boolean fromUser)
    {
        // The cast truncates toward zero, so 3.5 counts as 3 and still reaches the app-store
        // branch.
        this.rating = (int) rating;
    }

    @Override
    public final int getBackgroundResId()
    {
        return R.color.c05_80;
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater)
    {
        return layoutInflater.inflate(R.layout.rating_main_dialog, null);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();

        ImageView imageView = view.findViewById(R.id.rating_play_content);
        TextView movieTitle = view.findViewById(R.id.rating_play_content_title);
        ImageView close = view.findViewById(R.id.rating_close_btn);
        View submitButton = view.findViewById(R.id.rating_submit_button);

        doNotShowCheckBox = view.findViewById(R.id.rating_checkbox_do_not_show);
        RatingBar ratingBar = view.findViewById(R.id.rating_bar);

        // Tints layers 2 and 0 of the star drawable, the filled and background layers of a
        // standard rating bar drawable.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        DrawableCompat.setTint(stars.getDrawable(2), ContextCompat.getColor(getContext(), R.color.c07));
        DrawableCompat.setTint(stars.getDrawable(0), ContextCompat.getColor(getContext(), R.color.c03));

        submitButton.setOnClickListener(clickListener);
        doNotShowCheckBox.setOnClickListener(clickListener);
        close.setOnClickListener(clickListener);
        ratingBar.setOnRatingBarChangeListener(this);

        // Resetting here keeps an earlier value from carrying into a new view. Submitting without
        // touching the bar takes the low-rating branch.
        rating = 0;

        content = getArguments().getParcelable("RatingMainDialog.Content");

        int screenWidth = AppUtil.getScreenSize(activity).x;
        int marginGap = getResources().getDimensionPixelSize(R.dimen.rating_margin);
        int innerFrameGap = getResources().getDimensionPixelSize(R.dimen.rating_image_margin);
        // Example: on a 1080 pixel screen with margins of 24 and 16, the image is 1080 - 2 * 40 =
        // 1000 wide and 1000 / 1.7777778 = 562 high.
        int calcScreenWidth = screenWidth - (marginGap + innerFrameGap) * 2;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // 16:9 image
        layoutParams.height = (int) (calcScreenWidth / 1.7777778F);
        layoutParams.width = calcScreenWidth;
        imageView.setLayoutParams(layoutParams);

        Resources resources = getResources();
        // The image request is built whether or not content is null. The title below is set only
        // for non-null content.
        ImageUrlHelper.loadImage(Glide.with(this),
                ImageUrlHelper.resolveImageUrl(content,
                        ImageUrlHelper.getInstance().getDefaultHeight(ImageSpec.Background, resources, -1),
                        ImageSpec.Background, resources, -1))
                .into(imageView);

        if(content != null)
        {
            // Movies use their own title. Other types use the parent's title, and with no parent
            // the title view keeps its layout text.
            if(content.contentType == ContentType.Movie)
                movieTitle.setText(String.format(getString(R.string.love_content), content.title));
            else
            {
                Content parent = content.getParent();
                if (parent != null)
                    movieTitle.setText(String.format(getString(R.string.loving_content), parent.title));
            }
        }

        return view;
    }

    @Nullable
    @Override
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog)
    {
        // Only ConfirmDialog2 children get a listener, and any other dialog receives null.
        if (dialog instanceof ConfirmDialog2)
            return confirmListener;

        return null;
    }

    public final ConfirmDialog2.Listener confirmListener = new ConfirmDialog2.Listener()
    {
        @Override
        public void onPositiveClicked(ConfirmDialog2 dialog)
        {
            RatingDialog racingDialog = RatingDialog.this;
            // stateSaved is set on this dialog first, and both dialogs are dismissed before the
            // tag is examined.
            racingDialog.stateSaved = true;
            dialog.dismiss();
            racingDialog.dismiss();

            String tag =  dialog.getTag();
            // The tag compare ignores case. Any tag other than the high-rating one opens the
            // contact-us page only when the host is a ContentDetailActivity, and otherwise nothing
            // further happens.
            if ("dlgGoToGoogle".equalsIgnoreCase(tag))
            {
                AppUtil.openAppStore(racingDialog.getActivity());
            }
            else if (racingDialog.getActivity() instanceof ContentDetailActivity)
            {
                FragmentActivity activity = racingDialog.getActivity();
                LoaderRegistry registry = LoaderRegistry.getInstance();
                // contact-us URL from the configuration, with the current locale filled in
                String url = registry.configurationLoader.getData().getStringExtra("StarzContactUsUrl");
                // A null URL is passed through unchanged. Otherwise each "{locale}" is replaced by
                // the current locale's language tag, for example "en-US".
                HandheldUiUtils.openUrl(activity, url != null ? url.replace("{locale}", LocaleManager.currentLocale().toLanguageTag()) : url);
            }
        }

        @Override
        public void onDismiss(ConfirmDialog2 dialog)
        {
            // Handles the confirm dialog's dismiss callback by dismissing that dialog, which
            // leaves the rating dialog open.
            dialog.dismiss();
        }
    };

    public interface Listener extends BaseDialogFragment.DismissListener<RatingDialog>
    {
    }
}
