/*
 * Dialog where the user picks a subscription plan and continues to purchase. The plan list arrives
 * in the arguments, is sorted, filtered to selectable plans and handed to a SkuSelector, which
 * reports each pick through onPlanSelected into selectedSku; the continue button passes that plan
 * to the listener's onPlanChosen and dismisses. Two A/B flags read at construction decide the
 * button label, the title style, where the disclaimer goes and whether streaming icons appear.
 * Offer texts for the current region come from the configuration loader, and the background image
 * URL comes from partner properties, sized to the screen. The chosen plan is kept across
 * recreation through saved instance state.
 */
package app.dialogs;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.SignUpText;
import app.content.SubscriptionPlan;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PurchaseSelectorFragment extends BaseDialogFragment<PurchaseSelectorFragment, PurchaseSelectorFragment.PurchaseSelectorCallbacks> implements View.OnClickListener, SkuSelector.SkuSelectorListener {
    /**
     * Set by onPlanSelected or restored from saved state; onClick passes it to the listener as it
     * stands, so it is null if nothing was picked.
     */
    public SubscriptionPlan selectedSku;
    public Button continueButton;
    public View closeButton;
    public ImageView backgroundArt;
    public TextView stepText;
    public TextView cancelNotice;
    public View topGap;
    public View disclaimerWrapper;
    public TextView disclaimerText;
    public TextView titleText;
    public View streamingIconsView;
    public TextView watchEverywhereText;
    public TextView unlimitedHdText;
    public TextView streamOnDevicesText;

    /**
     * Sorted in place with orderComparator in onViewCreated, then filtered again for the selector
     * and for each resume report.
     */
    public ArrayList skus;

    // Flag to choose if to use current or new layout
    public final boolean useVerticalLayout = FirebaseABTest.getInstance().shouldUseVerticalLayout();
    /**
     * Both flags are read once when the fragment is built and stay fixed for its lifetime;
     * together they pick one of three disclaimer placements in onViewCreated.
     */
    public final boolean useStreamingIcons = FirebaseABTest.getInstance().shouldUseStreamingPossibilitiesIcons();

    public SkuSelector skuSelector;

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_purchase_selector, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        backgroundArt = (ImageView) result.findViewById(R.id.background_art);

        continueButton = (Button) result.findViewById(R.id.continue_button);

        // The vertical layout always uses a fixed label; otherwise the region offer's
        // signUpButtonSelector replaces the layout label only when non-empty, so a missing offer
        // or empty text keeps the default.
        if (useVerticalLayout) {
            continueButton.setText(getString(R.string.try_for_free_next_button_title));
        } else {
            LoaderRegistry lr = LoaderRegistry.getInstance();
            SignUpText currentOffer = lr.configurationLoader.getData().getOfferFor(lr.getCurrentRegion());
            String signUpText = currentOffer == null ? null : SignUpText.unescapeNewlines(currentOffer.signUpButtonSelector);
            if(!TextUtils.isEmpty(signUpText)) {
                LoaderRegistry lr2 = LoaderRegistry.getInstance();
                SignUpText currentOffer2 = lr2.configurationLoader.getData().getOfferFor(lr2.getCurrentRegion());
                continueButton.setText(currentOffer2 == null ? null : SignUpText.unescapeNewlines(currentOffer2.signUpButtonSelector));
            }
        }

        continueButton.setOnClickListener(this);

        closeButton = result.findViewById(R.id.close);

        skuSelector = (SkuSelector) result.findViewById(R.id.sku_selector);
        // The selector reports picks back to this fragment through onPlanSelected.
        skuSelector.setListener(this);
        skuSelector.setIncludedInABTest(true);

        stepText = (TextView) result.findViewById(R.id.step);
        cancelNotice = (TextView) result.findViewById(R.id.cancel_notice);
        topGap = result.findViewById(R.id.top_vertical_gap_original);

        disclaimerWrapper = result.findViewById(R.id.bottom_ab_test_disclaimer_wrapper);
        disclaimerText = (TextView) result.findViewById(R.id.bottom_ab_test_disclaimer);
        titleText = (TextView) result.findViewById(com.appsflyer.R.id.title);
        streamingIconsView = result.findViewById(R.id.streaming_possibilities_icons_view);
        watchEverywhereText = (TextView) result.findViewById(R.id.watch_everywhere_text);
        unlimitedHdText = (TextView) result.findViewById(R.id.unlimited_hd_streaming_text);
        streamOnDevicesText = (TextView) result.findViewById(R.id.stream_on_several_devices_text);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            skus = getArguments().getParcelableArrayList("Skus");
            // Sorting in place means the selector and the analytics report both see plans in
            // comparator order.
            Collections.sort(skus, SubscriptionPlan.orderComparator);
        }
        if (savedInstanceState != null) {
            // Restores the pick saved by onSaveInstanceState; it becomes the selector's initial
            // selection below.
            selectedSku = savedInstanceState.getParcelable("SELECTED_SKU");
        }

        boolean useABTestLayoutHideTextForInternalUsers =
                !FirebaseABTest.getInstance().shouldShowEmailScreenSimplified() &&
                        !TextUtils.isEmpty(FirebaseABTest.getInstance().getEmailScreenTopText());

        // Authenticated users do not see the step text.
        if (AuthManager.getInstance().isAuthenticated()) {
            stepText.setVisibility(View.GONE);
        }

        // Close sends the close event and dismisses through ActionClickListener kind 3, while the
        // key listener reports back-key releases.
        closeButton.setOnClickListener(new ActionClickListener(3, this));
        getDialog().setOnKeyListener(new PurchaseKeyListener());
        // Stays empty unless the account is limited or not authenticated and the offer has body
        // text, so in every other case the disclaimer is hidden and topGap shown.
        String disclaimerBodyText = "";
        if (AuthManager.getInstance().isLimitedAccount() || !AuthManager.getInstance().isAuthenticated()) {
            LoaderRegistry lr = LoaderRegistry.getInstance();
            SignUpText currentOffer = lr.configurationLoader.getData().getOfferFor(lr.getCurrentRegion());
            String signUpBodyText = currentOffer == null ? null:SignUpText.unescapeNewlines(currentOffer.signUpBodySelector);
            if(!TextUtils.isEmpty(signUpBodyText)) {
                LoaderRegistry lr2 = LoaderRegistry.getInstance();
                SignUpText currentOffer2 = lr2.configurationLoader.getData().getOfferFor(lr2.getCurrentRegion());
                disclaimerBodyText = currentOffer2 == null ? null:SignUpText.unescapeNewlines(currentOffer2.signUpBodySelector);
            }
        }

        boolean isDisclaimerTextEmpty = disclaimerBodyText.isEmpty();

        if (isDisclaimerTextEmpty) {
            // if disclaimer text is empty, hide textView and show topGap,
            // for both new and old screen variants
            cancelNotice.setVisibility(View.GONE);
            topGap.setVisibility(View.VISIBLE);
            disclaimerWrapper.setVisibility(View.GONE);
        } else {
            // display disclaimer text properly according to ab-test or not screen versions
            boolean showDisclaimerAsTextView =
                    (        !useVerticalLayout  &&       useStreamingIcons) ||
                    (         useVerticalLayout  &&      !useStreamingIcons);

            boolean showDisclaimerAsBottomParagraph = useVerticalLayout && useStreamingIcons;

            if (showDisclaimerAsTextView) {
                // show the disclaimer in the textView and hide topGap
                topGap.setVisibility(View.GONE);
                cancelNotice.setText(disclaimerBodyText);
                cancelNotice.setVisibility(View.VISIBLE);
                disclaimerWrapper.setVisibility(View.GONE);
            } else if(showDisclaimerAsBottomParagraph){
                // disclaimer text is rendered at the
                // bottom of the new screen version with streaming icons.
                topGap.setVisibility(View.VISIBLE);
                cancelNotice.setVisibility(View.GONE);
                disclaimerText.setText(disclaimerBodyText);
                disclaimerWrapper.setVisibility(View.VISIBLE);
            } else {// current screen, old design
                // if there is notice text, show it
                topGap.setVisibility(View.VISIBLE);
                cancelNotice.setText(disclaimerBodyText);
                cancelNotice.setVisibility(View.VISIBLE);
                disclaimerWrapper.setVisibility(View.GONE);
            }
        }

        // Screen title comes from the current offer, falling back to the layout's title
        String signUpHeadLineText = "";
        LoaderRegistry lr = LoaderRegistry.getInstance();
        SignUpText currentOffer = lr.configurationLoader.getData().getOfferFor(lr.getCurrentRegion());
        String signUpTextMsg = currentOffer == null ? null:SignUpText.unescapeNewlines(currentOffer.signUpHeadLineSelector);
        if(!TextUtils.isEmpty(signUpTextMsg)) {
            LoaderRegistry lr2 = LoaderRegistry.getInstance();
            SignUpText currentOffer2 = lr2.configurationLoader.getData().getOfferFor(lr2.getCurrentRegion());
            signUpHeadLineText = currentOffer2 == null ? null:SignUpText.unescapeNewlines(currentOffer2.signUpHeadLineSelector);
        } else {
            signUpHeadLineText = titleText.getText().toString();
        }
        // Capitalises the first character of each space-separated word and leaves the rest as is,
        // so "start your free trial" becomes "Start Your Free Trial"; double spaces give empty
        // words that are kept, while trailing spaces are dropped by split.
        StringBuilder builder = new StringBuilder();
        String prefix = "";
        for (String targetString: signUpHeadLineText.split(" ")) {
            builder.append(prefix);
            prefix = " ";
            if (targetString.length() > 1) {
                targetString = targetString.substring(0, 1).toUpperCase() + targetString.substring(1);
            } else {
                targetString = targetString.toUpperCase();
            }
            builder.append(targetString);
        }
        String formattedOfferHeaderText = builder.toString();

        // The vertical layout does not use the offer headline formatted above; it builds its title
        // from two string resources.
        if (useVerticalLayout) {
            // Renders the main header with a regular first part and a bold second part.
            String regularPart = getString(R.string.try_for_free_title_part_1_normal_style);
            // Add space between parts manually
            String fullText = regularPart + " " + getString(R.string.try_for_free_title_part_2_bold_style);
            // The +1 skips the space added between the parts, so bold starts at part 2's first
            // character; a 6-character part 1 puts bold from index 7 to the end.
            int boldStart = regularPart.length() + 1;
            SpannableStringBuilder titleBuilder = new SpannableStringBuilder(fullText);
            titleBuilder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    boldStart,
                    fullText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            titleText.setText(titleBuilder);
        } else {
            titleText.setText(formattedOfferHeaderText);
        }

        // Each of the three texts gets its text from its first line break onward in bold.
        if (useStreamingIcons) {
            streamingIconsView.setVisibility(View.VISIBLE);
            String watchEverywhereString = getString(R.string.watch_everywhere);
            String unlimitedHDString = getString(R.string.unlimited_hd_streaming);
            String streamOnDevicesString = getString(R.string.stream_on_several_devices);
            setTextWithBoldSecondLine(watchEverywhereText, watchEverywhereString);
            setTextWithBoldSecondLine(unlimitedHdText, unlimitedHDString);
            setTextWithBoldSecondLine(streamOnDevicesText, streamOnDevicesString);
        } else {
            streamingIconsView.setVisibility(View.GONE);
        }

        // filter non selectable skus before sending them to skuSelector.
        ArrayList availableSkus = filterAvailableSkus(skus);
        // The selector receives only selectable plans plus the previous pick, which may be null.
        skuSelector.populate(availableSkus, selectedSku);

        /////////////////////// update dynamic background image ///////////////////////
        Point size = AppUtil.getScreenSize(getActivity());
        // Portrait uses the screen's x size; outside portrait, tablet resources use y and other
        // devices x.
        int width = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? size.x : AppUtil.isTabletResources(getResources()) ? size.y : size.x;
        // Tablet resources in landscape choose the landscape URL property, and every other case
        // the portrait one.
        String resolution = AppUtil.isTabletResources(getResources()) && AppUtil.isActivityLandscape(getActivity()) ?
                LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra("Landscape_IapFlowUrl"):
                LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra("Portrait_IapFlowUrl");

        String imageUrl = ImageUrlHelper.buildSizedUrl(width, resolution);
        // A null URL from buildSizedUrl skips loading and leaves backgroundArt as the layout set
        // it.
        if (imageUrl != null) {
            ImageUrlHelper.loadImage(Glide.with(this), imageUrl).into(backgroundArt);
        }
        ////////////\ update dynamic background image \\\\\\\\\\\\\\\\\\\\\\\\\\\\\

        Objects.toString(selectedSku);
        Objects.toString(skus);
    }

    // Reports the plan selection screen with the selectable skus on every resume.
    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.plan_selection);

        // The selectable plans are filtered again here, so the report lists the plans that pass
        // isSelectable at resume time.
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(
                AnalyticsScreen.plan_selection,
                false,
                null,
                filterAvailableSkus(skus)
        );
    }

    @Override
    public int getBackgroundResId() {
        return R.color.c05_ca;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null pick is stored; with no key, restoring yields null and selectedSku stays
        // unset.
        if (selectedSku != null) {
            outState.putParcelable("SELECTED_SKU", selectedSku);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Only the continue button has this fragment as its click listener; the plan goes to the
        // listener first, then stateSaved is set and the dialog is dismissed.
        if (view == continueButton) {
            listener.onPlanChosen(selectedSku);

            stateSaved = true;
            dismiss();
        }
    }

    @Override
    public void onSkuCountChanged(int count) {
    }

    @Override
    public void onPlanSelected(SubscriptionPlan sku) {
        // Called by skuSelector on each pick; onClick and onSaveInstanceState read the stored
        // value.
        selectedSku = sku;
    }

    public interface PurchaseSelectorCallbacks extends DismissListener<PurchaseSelectorFragment> {
        void onPlanChosen(SubscriptionPlan sku);
    }

    // Keeps only the skus that can be selected.
    public static ArrayList filterAvailableSkus(List<SubscriptionPlan> skuList) {
        // A new list is built in the input's order, and the input list itself is left unchanged.
        ArrayList<SubscriptionPlan> availableSkus = new ArrayList<>();

        for (SubscriptionPlan currentSku : skuList) {
            if (currentSku.isSelectable()) {
                availableSkus.add(currentSku);
            }
        }

        return availableSkus;
    }

    // Used for the 3 streaming possibilities sections; the text from
    // its first line break onward is rendered in bold.
    public static void setTextWithBoldSecondLine(TextView textView, String fullText) {
        SpannableString spannableString = new SpannableString(fullText);

        // For "Watch\neverywhere" the index is 5, so bold covers the line break and "everywhere",
        // from 5 to 16.
        int firstNewlineIndex = fullText.indexOf("\n");
        spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                firstNewlineIndex,
                fullText.length(),
                0);

        textView.setText(spannableString);
    }
}
