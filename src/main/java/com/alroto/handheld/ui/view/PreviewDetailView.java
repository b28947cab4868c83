/*
 * Shows a full-width preview card for one presenter, filling its texts from the card item or the
 * presenter's preview episode, and hosting a surface on which a video preview can render.
 * Selecting the card shows that surface and reports the selection through onPreviewSelected;
 * unselecting stops the preview and reports onPreviewUnselected. prepareForAutoPreview,
 * updateProgress, renderingNow and stopAutoPreview only change visibility, the progress bar and
 * the poster image's fade; they do not start or stop the player. Mute state is kept by the
 * listener and by the shared BasePlayer instance, and reflectVolumeAttenuation brings both and the
 * mute icon into agreement. On detach, and when stopAutoPreview has fromTextureListener set, the
 * enclosing AutoPreviewFragment is asked to prefetch the presenter's session.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cards2.PreviewDetailPresenter;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;
import types.ContentType;
import app.player.BasePlayer;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ui.AutoPreviewFragment;
import com.alroto.starzplay.android.R;

import java.util.Objects;

public class PreviewDetailView extends BaseCardView
{
  /**
   * Its visibility also serves as the playing flag read by isPlaying and by the mute click.
   */
  private FrameLayout playFrame;
  private SurfaceView playRender;
  /**
   * Activated means sound on; after init it is set only from whether the player volume is exactly
   * 1.0.
   */
  private ImageView   playMuter;
  private ImageView   playExpander;
  private ProgressBar progress;

  private TextView title;
  private TextView subtitle;
  private TextView detail;
  private TextView segmentedInfo;
  private View     btnPlaylist;
  private View     btnParent;
  private View     btnDeeplink;
  /**
   * Dimming layer whose alpha applyOverlay animates.
   */
  private View     overlay;

  public PreviewDetailView(Context context)
  {
    super(context);
  }

  public PreviewDetailView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public PreviewDetailView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * select, unselect and onClick call these only when the listener is of this type and a presenter
   * is bound; reflectVolumeAttenuation casts the listener directly, so there it must be of this
   * type or null.
   */
  public interface PreviewDetailListener extends BaseCardView.CardActionListener
  {
    void onPreviewSelected(PreviewDetailView view, PreviewDetailPresenter cardPresenter);

    void onPreviewUnselected(PreviewDetailView view, PreviewDetailPresenter cardPresenter);

    /**
     * isMute and setMute keep the mute state outside the view; reflectVolumeAttenuation reads it
     * and then writes back the state the player actually ended in.
     */
    boolean isMute();

    void setMute(boolean mute);

    void onExpandClick(PreviewDetailView view, PreviewDetailPresenter cardPresenter);

    void onPlaylistClick(PreviewDetailView view, PreviewDetailPresenter cardPresenter);
  }

  /**
   * Null when no presenter is bound or the bound model is another type.
   */
  public Content getBeingPlayed()
  {
    return model instanceof PreviewDetailPresenter ? ((PreviewDetailPresenter) model).getPreviewEpisode() : null;
  }

  public SurfaceView getPlayRender()
  {
    return playRender;
  }

  @Override
  public BaseItemView init()
  {
    inflate(getContext(), R.layout.preview_detail, this);

    playFrame = findViewById(R.id.play_video_frame);
    playRender = findViewById(R.id.play_video_render);
    playMuter = findViewById(R.id.play_muter);
    playExpander = findViewById(R.id.play_expander);
    progress = findViewById(R.id.timeline_progress);

    title = findViewById(com.appsflyer.R.id.title);
    subtitle = findViewById(R.id.subtitle);
    detail = findViewById(R.id.description);
    segmentedInfo = findViewById(R.id.segmented_info);
    btnPlaylist = findViewById(R.id.playlist_button);
    btnParent = findViewById(R.id.view_parent);
    btnDeeplink = findViewById(R.id.view_deeplink);
    overlay = findViewById(R.id.overlay);
    // initial
    playMuter.setActivated(true);
    // The mute icon starts in its sound-on look until reflectVolumeAttenuation sets it from the
    // player; every button routes to this view's onClick.
    playMuter.setOnClickListener(this);
    playExpander.setOnClickListener(this);
    btnPlaylist.setOnClickListener(this);
    btnParent.setOnClickListener(this);
    btnDeeplink.setOnClickListener(this);

    // root is read only after the base init has returned.
    BaseItemView result = super.init();

    if (root != null)
    {
      // The context must be an Activity for this cast; the root is widened to the screen width in
      // pixels.
      Point screenSize = AppUtil.getScreenSize((Activity) getContext());
      ViewGroup.LayoutParams params = root.getLayoutParams();
      params.width = screenSize.x;
      root.setLayoutParams(params);
    }
    return result;
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
  }

  /**
   * Before leaving the window, hands the presenter's session to the enclosing AutoPreviewFragment
   * for prefetching; in any other fragment, or with another model type, nothing is prefetched.
   */
  @Override
  public void onDetachedFromWindow()
  {
    Fragment f = AppUtil.findFragmentForView(this);
    if (f instanceof AutoPreviewFragment)
    {
      if (model instanceof PreviewDetailPresenter)
        ((AutoPreviewFragment) f).prefetchSession(((PreviewDetailPresenter) model).getSession());
    }
    super.onDetachedFromWindow();
    Objects.toString(getContext());
    Objects.toString(f);
    Objects.toString(model);
  }

  /**
   * Within this class only prepareForAutoPreview makes the frame visible and only stopAutoPreview
   * hides it.
   */
  public boolean isPlaying()
  {
    return playFrame.getVisibility() == View.VISIBLE;
  }

  /**
   * The bound model must be a PreviewDetailPresenter or null, or this cast throws.
   */
  @Override
  public void select(boolean fromTouchOrHover)
  {
    playRender.setVisibility(View.VISIBLE);
    Listener l = getListener();
    PreviewDetailPresenter v = (PreviewDetailPresenter) model;
    Objects.toString(v);
    Objects.toString(l);
    if (l instanceof PreviewDetailListener && v != null)
    {
      ((PreviewDetailListener) l).onPreviewSelected(this, v);
    }
  }

  /**
   * Stops the preview first, also hiding the surface and prefetching the session, and only then
   * reports the unselection.
   */
  @Override
  public void unselect(boolean fromTouchOrHover)
  {
    Listener l = getListener();
    PreviewDetailPresenter v = (PreviewDetailPresenter) model;
    Objects.toString(v);
    Objects.toString(l);
    stopAutoPreview(true, true);
    if (l instanceof PreviewDetailListener && v != null)
    {
      ((PreviewDetailListener) l).onPreviewUnselected(this, v);
    }
  }

  /**
   * Both values are narrowed to int, so values above Integer.MAX_VALUE wrap; for example dur 90000
   * with pos 45000 draws the bar half full.
   */
  public void updateProgress(long pos, long dur)
  {
    progress.setMax((int) dur);
    progress.setProgress((int) pos);
  }

  /**
   * The surface is made visible only when it is GONE, so an INVISIBLE surface stays invisible;
   * passing false to reflectVolumeAttenuation applies the stored mute state without toggling it.
   */
  public void prepareForAutoPreview(long dur)
  {
    if (playRender.getVisibility() == View.GONE)
      playRender.setVisibility(View.VISIBLE);
    playFrame.setVisibility(View.VISIBLE);
    progress.setVisibility(View.VISIBLE);
    progress.setMax((int) dur);
    reflectVolumeAttenuation(false);
  }

  /**
   * alsoRender false keeps the surface visible while the frame and bar hide; the 1 ms alpha
   * animation puts the poster back to full opacity and replaces any fade still running from
   * renderingNow.
   */
  public void stopAutoPreview(boolean alsoRender, boolean fromTextureListener)
  {
    playFrame.setVisibility(View.GONE);
    progress.setVisibility(View.GONE);
    if (alsoRender)
      playRender.setVisibility(View.GONE);
    imageView.animate().alpha(1.0f).setDuration(1).start();
    if (fromTextureListener)
    {
      Fragment f = AppUtil.findFragmentForView(this);
      if (f instanceof AutoPreviewFragment)
      {
        if (model instanceof PreviewDetailPresenter)
          ((AutoPreviewFragment) f).prefetchSession(((PreviewDetailPresenter) model).getSession());
      }
      Objects.toString(f);
      Objects.toString(model);
    }
  }

  /**
   * Fades the poster image out over 500 ms; stopAutoPreview restores it.
   */
  public void renderingNow()
  {
    imageView.animate().alpha(0.0f).setDuration(500).start();
  }

  /**
   * alpha goes straight to the animator, from 0 (clear) to 1 (opaque), over 200 ms.
   */
  public void applyOverlay(float alpha)
  {
    overlay.animate().alpha(alpha).setDuration(200).start();
  }

  /**
   * Clears the progress bar, then fills each text view from the card item first and the preview
   * episode second, hiding any view that gets no text; refresh then sets the buttons.
   */
  @Override
  public void update(PresenterFactory model)
  {
    super.update(model);
    progress.setProgress(0);
    progress.setMax(0);

    PreviewDetailPresenter preview = (PreviewDetailPresenter) model;
    Content item = preview.getPreviewEpisode();

    title.setVisibility(VISIBLE);
    JsonEntity entry = preview.item;
    String strText = null;
    // Title order: a ContentBlock's own title, then getName2, then the episode name, then the
    // parent when the item is a CarouselItem, else the title is hidden; for example a ContentBlock
    // with an empty title and getName2 returning "Drama" shows "Drama".
    if (entry instanceof ContentBlock && !TextUtils.isEmpty(strText = ((ContentBlock) entry).title)) ;
    else
      strText = preview.getName2();

    if (!TextUtils.isEmpty(strText))
      title.setText(entry instanceof ContentBlock && !TextUtils.isEmpty(strText = ((ContentBlock) entry).title) ? strText : preview.getName2());
    else if (item != null)
    {
      title.setText(item.getName());
    }
    else if ((((PreviewDetailPresenter) (this.model)).item instanceof CarouselItem ? ((PreviewDetailPresenter) (this.model)).parent : null) != null)
    {
      title.setText((((PreviewDetailPresenter) (this.model)).item instanceof CarouselItem ? ((PreviewDetailPresenter) (this.model)).parent : null).getName());
    }
    else
      title.setVisibility(GONE);

    subtitle.setVisibility(VISIBLE);
    // A CarouselItem's specialLabel wins; episode detail settings go to the subtitle only when the
    // layout has no segmentedInfo, since otherwise segmentedInfo shows them below.
    if (!TextUtils.isEmpty(entry instanceof CarouselItem ? ((CarouselItem) entry).specialLabel : null))
    {
      subtitle.setText(entry instanceof CarouselItem ? ((CarouselItem) entry).specialLabel : null);
    }
    else if (item != null && segmentedInfo == null)
    {
      subtitle.setText(LoadStateViewModel.createDetailSettings(item, getResources()).build());
    }
    else
    {
      subtitle.setVisibility(GONE);
    }

    // segmentedInfo and detail are null-checked, so this code runs only when the inflated layout
    // provides them.
    if (segmentedInfo != null)
    {
      segmentedInfo.setVisibility(VISIBLE);
      if (item != null)
      {
        segmentedInfo.setText(LoadStateViewModel.createDetailSettings(item, getResources()).build());
      }
      else
      {
        segmentedInfo.setVisibility(GONE);
      }
    }

    if (detail != null)
    {
      detail.setVisibility(VISIBLE);
      // Prefers a ContentBlock's description or a CarouselItem's detail, then the episode's
      // description text.
      if (!TextUtils.isEmpty(entry instanceof ContentBlock ? ((ContentBlock) entry).description : entry instanceof CarouselItem ? ((CarouselItem) entry).detail : null))
      {
        detail.setText(entry instanceof ContentBlock ? ((ContentBlock) entry).description : entry instanceof CarouselItem ? ((CarouselItem) entry).detail : null);
      }
      else if (item != null)
      {
        detail.setText(item.getDescriptionText());
      }
      else
      {
        detail.setVisibility(GONE);
      }
    }

    refresh();
  }

  /**
   * Reads the stored mute flag, inverts it for a user tap, and sets the player to volume 0 or 1;
   * icon and stored flag then follow the player's resulting volume. Example: stored false, user
   * tap, mute true, volume 0.0, icon deactivated, setMute(true).
   */
  public void reflectVolumeAttenuation(boolean fromUserInteraction)
  {
    PreviewDetailListener listener = (PreviewDetailListener) getListener();
    if (listener == null) return;
    boolean mute = listener.isMute();
    if (fromUserInteraction) mute = !mute;
    float volume = mute ? 0.0f : 1.0f;
    BasePlayer.getInstance().setVolume(volume, fromUserInteraction);
    playMuter.setActivated(BasePlayer.getInstance().volume == 1.0f);
    listener.setMute(BasePlayer.getInstance().volume == 0.0f);
  }

  /**
   * The mute icon toggles sound only while the preview frame is visible and isPipActive(true)
   * returns false; the other buttons need a preview listener and a bound presenter.
   */
  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    if (v == playMuter)
    {
      BasePlayer player = BasePlayer.getInstance();
      boolean handled = player.isPipActive(true);
      if (!handled && playFrame.getVisibility() == VISIBLE)
      {
        reflectVolumeAttenuation(true);
      }
    }
    Listener l = getListener();
    PreviewDetailPresenter preview = (PreviewDetailPresenter) this.model;
    if (l instanceof PreviewDetailListener && preview != null)
    {
      if (v == playExpander)
      {
        ((PreviewDetailListener) l).onExpandClick(this, preview);
      }
      if (v == btnPlaylist)
      {
        ((PreviewDetailListener) l).onPlaylistClick(this, preview);
      }
      // refresh shows the deep-link button only when there is no preview episode, so it opens the
      // card's own item.
      if (v == btnDeeplink)
      {
        ((PreviewDetailListener) l).onCardClick(preview.item, preview, RowAdapter.getItemPosition(this));
      }
      // refresh shows this button only for an episode with a parentId, so the episode is expected
      // to be present here.
      if (v == btnParent)
      {
        Content item = preview.getPreviewEpisode();
        ((PreviewDetailListener) l).onCardClick(item.getParent(), preview, RowAdapter.getItemPosition(this));
      }
    }

  }

  /**
   * No preview episode means only the deep-link button shows; an episode with a parentId gets the
   * parent button, and one without gets the playlist button, activated when getDownloadState is
   * non-null.
   */
  @Override
  public void refresh()
  {
    super.refresh();
    Content item = ((PreviewDetailPresenter) model).getPreviewEpisode();
    if (item == null)
    {
      btnPlaylist.setVisibility(View.GONE);
      playButton.setVisibility(View.GONE);
      btnParent.setVisibility(View.GONE);
      btnDeeplink.setVisibility(VISIBLE);
    }
    else
    {
      playButton.setVisibility(View.VISIBLE);
      if (item.parentId != null)
      {
        btnParent.setVisibility(VISIBLE);
        btnPlaylist.setVisibility(GONE);
        // A parent that is not loaded, or is of another content type, gets the generic parent
        // label.
        if (item.getParent() != null && item.getParent().contentType == ContentType.SeriesSeasoned)
          ((TextView) btnParent.findViewById(R.id.view_parent_text)).setText(R.string.view_series);
        else
          ((TextView) btnParent.findViewById(R.id.view_parent_text)).setText(R.string.view_parent);
      }
      else
      {
        btnParent.setVisibility(GONE);
        btnPlaylist.setVisibility(VISIBLE);
        btnPlaylist.setActivated(item.getDownloadState() != null);
      }
      btnDeeplink.setVisibility(View.GONE);
    }
  }
}
