/*
 * Builds a fixed-size cast settings dialog with two radio groups of language options, fills them
 * from the CastManager track maps, and sends each user choice back to CastManager.selectTracks.
 * onCreateView inflates the layout and calls addLanguageOption for each track, which adds one
 * radio button and a 1 dp separator. It then checks the buttons that match the current track
 * languages, and only after that attaches checkListener. Each button carries its LanguageTag as
 * its view tag, and both the initial check and the listener use that tag to map a button back to a
 * track. A one-shot layout pass moves the pointer triangle to the bottom when the options overflow
 * the scroll view.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.player.CastManager;
import app.player.LanguageTag;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;

public class CastSettingsDialog extends DialogFragment
{
    /**
     * Set in onCreateView. checkListener compares a group against these by identity to decide
     * whether the audio or the subtitle track changes.
     */
    public RadioGroup audioLangGroup, subtitleLangGroup;
    public ScrollView scrollView;

    public final String logTag = AppUtil.describeObject(this);

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        final Window window = d.getWindow();

        // The transparent window background means only the inflated layout is drawn. Width and
        // height come from dimension resources, so the dialog keeps a fixed size whatever its
        // content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final int width = getResources().getDimensionPixelSize(R.dimen.cast_dialog_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.cast_dialog_height);
        window.setLayout(width, height);
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    public final RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(@NonNull final RadioGroup group, final int checkedId)
        {
            // The checked button's tag is the LanguageTag set in addLanguageOption. selectTracks
            // gets null in the slot for the other kind of track.
            final View view = group.findViewById(checkedId);
            final LanguageTag tag = (LanguageTag) view.getTag();

            if (audioLangGroup == group)
            {
                CastManager.selectTracks(tag, null);
            }
            else if (subtitleLangGroup == group)
            {
                CastManager.selectTracks(null, tag);
            }
        }
    };

    public static void checkTaggedButton(
            @NonNull final LanguageTag tag,
            final RadioGroup group)
    {
        // findViewWithTag matches by equals, so a language with no option in the group leaves the
        // group unchecked instead of failing.
        final RadioButton b = (RadioButton) group.findViewWithTag(tag);
        if (null != b)
        {
            group.check(b.getId());
        }
    }

    public void addLanguageOption(
            @NonNull final LanguageTag tag,
            final RadioGroup group,
            @NonNull final ArrayList<LanguageTag> languages)
    {
        // Inflating into the group attaches the button as its last child, which is why it is read
        // back with getChildAt. The rd_lang root must be a RadioButton for the cast to hold.
        getLayoutInflater().inflate(R.layout.rd_lang, group);
        final RadioButton b = (RadioButton) group.getChildAt(group.getChildCount() - 1);
        b.setTag(tag);
        // A fresh id per button keeps every inflated option distinct. This matters because
        // RadioGroup.check and the findViewById in checkListener both look buttons up by id.
        b.setId(View.generateViewId());
        // The no-track tag is labelled with the off string. Every other tag gets its display text
        // computed against the full list passed in.
        b.setText(tag == LanguageTag.naTag ? getResources().getString(R.string.off) : tag
                .displayTagFor(languages));

        final View separator = new View(getContext());
        separator.setBackgroundColor(getResources().getColor(R.color.c07_33));

        // Adds a separator line below the option
        group.addView(separator, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtil.dpToPx(1, getResources())));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.cast_settings_dialog, container, false);

        audioLangGroup = (RadioGroup) view.findViewById(R.id.audio_lang_rg);
        subtitleLangGroup = (RadioGroup) view.findViewById(R.id.subtitle_lang_rg);
        scrollView = (ScrollView) view.findViewById(R.id.container_scrollview);
        final ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removed on the first callback, so the overflow check and the re-anchoring run
                // only once per view.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final View container = view.findViewById(R.id.container);

                // check if the content does not fit in the scroll view
                final int isTooHigh = container.getHeight() + scrollView.getPaddingTop()
                        + scrollView.getPaddingBottom() - scrollView.getHeight();
                // Example: content 900 px tall, with 10 px top and bottom padding, in an 800 px
                // scroll view gives 120. The scroll view is then anchored above the triangle, and
                // the triangle is pinned to the parent's bottom instead of sitting below the list.
                if (isTooHigh > 0)
                {
                    final View v = view.findViewById(R.id.cast_triangle);
                    final RelativeLayout.LayoutParams vLayoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    final RelativeLayout.LayoutParams svLayoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                    svLayoutParams.addRule(RelativeLayout.ABOVE, R.id.cast_triangle);
                    vLayoutParams.removeRule(RelativeLayout.BELOW);
                    vLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    v.setLayoutParams(vLayoutParams);
                    scrollView.setLayoutParams(svLayoutParams);
                }

            }
        });

        // The track maps for types 1 and 2 are each copied twice. One copy is iterated to build
        // options; the other, untouched copy is the list each label is computed against.
        final ArrayList<LanguageTag> videoTracks = new ArrayList<LanguageTag>(CastManager.buildTrackMap(1).keySet());
        final ArrayList<LanguageTag> captionTracks = new ArrayList<LanguageTag>(CastManager.buildTrackMap(2).keySet());
        final ArrayList<LanguageTag> languages = new ArrayList<LanguageTag>(videoTracks),
                captions = new ArrayList<LanguageTag>(captionTracks);

        // Only the type 1 list gets the no-track entry at the top, so only the subtitle group
        // offers an off option.
        videoTracks.add(0, LanguageTag.naTag);

        // Type 2 tracks fill the audio group, and type 1 tracks (with off first) fill the subtitle
        // group. The checks below use the same pairing.
        for (LanguageTag tag : captionTracks)
        {
            addLanguageOption(tag, audioLangGroup, captions);
        }

        for (LanguageTag tag : videoTracks)
        {
            addLanguageOption(tag, subtitleLangGroup, languages);
        }

        checkTaggedButton(CastManager.findTrackLanguage(2),
                audioLangGroup);
        checkTaggedButton(CastManager.findTrackLanguage(1),
                subtitleLangGroup);

        // Attached after the initial checks, so restoring the current selection does not call
        // selectTracks.
        audioLangGroup.setOnCheckedChangeListener(checkListener);
        subtitleLangGroup.setOnCheckedChangeListener(checkListener);

        return view;
    }
}
