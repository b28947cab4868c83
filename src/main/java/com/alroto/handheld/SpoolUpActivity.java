/*
 * Shows recommendations from the SpoolUp carousel, either as one item with play and dismiss
 * buttons or as a row of image tiles, then plays the chosen item and closes. onCreate loads the
 * items once into the items field, which the shared click listener reads when a click happens. A
 * single play click plays the first item and a tile click plays the Content stored in its tag. Any
 * view without that tag, such as the dismiss buttons, just finishes. If nothing can be shown, the
 * activity finishes, and it reports an error first when the list is empty.
 */
package com.alroto.handheld;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;
import com.alroto.handheld.util.ImageUtil;

import app.content.CarouselItem;
import app.content.Content;
import app.content.RecommendedCarousel;
import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;
import types.ContentType;
import reporting.ErrorReporter;

import java.util.ArrayList;

public class SpoolUpActivity extends FragmentActivity implements PausableExecutor.PausableExecutorProvider {

    /**
     * Handed out through getPausableExecutor for work that should follow this activity's state.
     */
    public final PausableExecutor activityTracker;
    public ArrayList<CarouselItem> items;
    public ImageView backgroundImage;

    public final View.OnClickListener itemClickListener;

    public SpoolUpActivity() {
        AppUtil.describeObject(this);
        activityTracker = new PausableExecutor(this);
        // Created in the constructor so the listener exists before onCreate, but it reads items
        // only when clicked, by which time onCreate has filled the list.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Content content;
                if (v.getId() == R.id.btn_play_single) {
                    content = items.get(0).resolve(Content.class);
                }
                else {
                    // The dismiss buttons carry no single_title tag, so they end the screen
                    // without playback.
                    if (v.getTag(R.id.single_title) == null) {
                        finish();
                        return;
                    }

                    int pos = (Integer) v.getTag(R.id.position_indicator);
                    content = (Content) v.getTag(R.id.single_title);
                }
                OperationPlayback.playFromButton(SpoolUpActivity.this, content, "SpoolUpAutoRoll");
                finish();
            }
        };
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.instance.wrapContext(newBase));
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        return activityTracker;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spool_up);

        backgroundImage = findViewById(R.id.background_image);
        // Read once here; the click listener later indexes this same list.
        items = RecommendedCarousel.RecommendationType.SpoolUp.getOrCreate(null, null).getItems();

        if(items.size() == 1) {
            // A single item gets its background from a layout-change listener; several items use
            // the fixed main_back drawable.
            backgroundImage.addOnLayoutChangeListener(new BackgroundLayoutListener(this));
        }
        else {
            backgroundImage.setImageResource(R.drawable.main_back);
        }

        boolean show = false;
        LinearLayout list = findViewById(R.id.listContent);
        if (items.size() == 1) {
            Content item = items.get(0).resolve(Content.class);
            // A single item that does not resolve to Content leaves show false, so the screen
            // closes without a report.
            if (item != null) {
                findViewById(R.id.multiple_mode).setVisibility(View.GONE);
                findViewById(R.id.single_mode).setVisibility(View.VISIBLE);

                findViewById(R.id.btn_play_single).setOnClickListener(itemClickListener);
                findViewById(R.id.btn_dismiss_single).setOnClickListener(itemClickListener);

                // series related content shows the series texts
                ContentType type = item.contentType;
                // Series, seasoned series, episode and season items show subtitle over episode
                // name. Other types show title over description text. For example, an Episode
                // shows its subtitle rather than its title.
                boolean seriesRelated = type == ContentType.Series || type == ContentType.SeriesSeasoned
                        || type == ContentType.Episode || type == ContentType.Season;

                TextView tv = findViewById(R.id.single_title);
                tv.setText(seriesRelated ? item.subtitle : item.title);

                tv = findViewById(R.id.single_subtitle);
                tv.setText(seriesRelated ? item.episodeName : item.getDescriptionText());

                show = (items.size() == 1) || (list.getChildCount() > 0);
            }
        }
        else if (items.size() > 1) {
            findViewById(R.id.multiple_mode).setVisibility(View.VISIBLE);
            findViewById(R.id.single_mode).setVisibility(View.GONE);

            findViewById(R.id.btn_dismiss_multiple).setOnClickListener(itemClickListener);
            findViewById(R.id.btn_dismiss_single).setOnClickListener(itemClickListener);

            LayoutInflater inflater = getLayoutInflater();

            // Items that do not resolve to Content are skipped, and the position tag keeps the
            // index in items, so tags can have gaps. Each image URL is requested for the tile's
            // layout height.
            for (int i = 0; i < items.size(); i++) {

                Content item = items.get(i).resolve(Content.class);
                if (item != null) {
                    ImageView iv = (ImageView) inflater.inflate(R.layout.autoroll_item, list, false);
                    String texthash = ImageUrlHelper.resolveImageUrl(item, iv.getLayoutParams().height, ImageUtil.ImageSpec.SpoolUp,
                        getResources(),  -1);
                    iv.setTag(R.id.single_title, item);
                    iv.setTag(R.id.position_indicator, i);
                    iv.setOnClickListener(itemClickListener);
                    // Focus moving down falls back to the default search.
                    iv.setNextFocusDownId(View.NO_ID);

                    list.addView(iv);

                    ImageUrlHelper.loadImage(Glide.with(this), texthash).into(iv);
                }
            }
            if (list.getChildCount() > 0) {
                // The last tile's right margin is cleared so the row ends flush.
                ImageView iv = (ImageView) list.getChildAt(list.getChildCount() - 1);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
                lp.rightMargin = 0;
                iv.setLayoutParams(lp);
            }

            // True when at least one tile was added; a list whose items all fail to resolve closes
            // the screen.
            show = (items.size() == 1) || (list.getChildCount() > 0);

        }
        else {
            // Reached only when the carousel returns no items; the report is sent and the screen
            // then closes.
            String message = "configure found no items !! " + items;      //NO I18N
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(message));
        }

        if (!show) {
            SpoolUpActivity.this.finish();
        }
    }

}
