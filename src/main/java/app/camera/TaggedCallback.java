package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Surface;

import androidx.camera.core.CameraX;
import androidx.camera.core.Logger;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.view.TextureViewImpl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import mapping.ListUtils;

import com.facebook.FacebookException;
import com.facebook.internal.NativeAppCallAttachmentStore;
import com.facebook.share.model.SharePhoto;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.ListenerSet;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One callback type for several interfaces. kind selects the branch in attachCompleter, and target
 * and extra are cast per method and kind.
 */
public final class TaggedCallback implements CallbackToFutureAdapter.Resolver, SynchronizationGuard.CriticalSection, ListUtils.Mapper<SharePhoto, JSONObject>, ListenerSet.Event, Config.OptionMatcher {
   public final int kind;
   public final Object extra;
   public final Object target;

   public TaggedCallback(Object target, int kind, Object extra) {
      this.kind = kind;
      this.target = target;
      this.extra = extra;
   }

   @Override
   public final Object execute() {
      Uploader uploader = (Uploader)this.target;
      TransportContext transportContext = (TransportContext)this.extra;
      // Uploader keeps its event store private: the batch (eventStore.loadBatch(transportContext))
      // cannot be loaded from here.
      return null;
   }

   @Override
   public final boolean onOptionMatched(Config.Option option) {
      // Kind 0: copies each matched option, with its priority, from extra into the builder.
      app.camera.CameraConfigWrapper.Builder builder = (app.camera.CameraConfigWrapper.Builder)this.target;
      Config other = (Config)this.extra;
      builder.bundle.insertOption(option, other.getOptionPriority(option), other.retrieveOption(option));
      return true;
   }

   @Override
   public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
      Object extra = this.extra;
      Object target = this.target;
      // Kind 1 takes a CameraX and a Context, kind 2 an AtomicReference and a String, and
      // any other kind a TextureViewImpl and a Surface. The return value is a label.
      switch(this.kind) {
      case 1: {
         CameraX runtime = (CameraX)target;
         Context context = (Context)extra;
         // Executor executor = runtime.executor;  (CameraX keeps its camera executor private)
         // The start time is read before queuing, so the time spent waiting in the executor counts
         // toward initialisation.
         long elapsedRealtime = SystemClock.elapsedRealtime();
         // executor.execute(new InitTask(runtime, context, executor, completer, elapsedRealtime));
         // (CameraX.initAndRetryRecursively is private.)
         return "CameraX initInternal";
      }
      case 2: {
         AtomicReference atomicReference = (AtomicReference)target;
         String str = (String)extra;
         // The completer is published through the reference so another holder can complete it.
         atomicReference.set(completer);
         return str + "-status";
      }
      default: {
         TextureViewImpl textureView = (TextureViewImpl)target;
         Surface surface = (Surface)extra;
         Logger.d("TextureViewImpl", "Surface set on Preview.");
         // The completer receives the surface result on the direct executor.
         textureView.mSurfaceRequest.provideSurface(surface, CameraXExecutors.directExecutor(), result -> completer.set(result));
         return "provideSurface[request=" + textureView.mSurfaceRequest + " surface=" + surface + "]";
      }
      }
   }

   @Override
   public final JSONObject map(SharePhoto photo) {
      UUID callId = (UUID)this.target;
      ArrayList attachments = (ArrayList)this.extra;
      JSONObject object = null;
      Bitmap bitmap = photo.getBitmap();
      NativeAppCallAttachmentStore.Attachment attachment;
      // A bitmap takes precedence over imageUrl. A photo with neither maps to null and adds no
      // attachment.
      if (bitmap != null) {
         attachment = NativeAppCallAttachmentStore.createAttachment(callId, bitmap);
      } else {
         Uri imageUrl = photo.getImageUrl();
         if (imageUrl != null) {
            attachment = NativeAppCallAttachmentStore.createAttachment(callId, imageUrl);
         } else {
            attachment = null;
         }
      }

      if (attachment != null) {
         // The attachment is added before the JSON is built, so it stays in the list even if the
         // JSON fails.
         attachments.add(attachment);
         object = new JSONObject();

         try {
            object.put("url", attachment.getAttachmentUrl());
            // user_generated is written only when true; otherwise it is absent.
            if (photo.getUserGenerated()) {
               object.put("user_generated", true);
            }
         } catch (JSONException e) {
            // A JSON failure is rethrown as FacebookException.
            throw new FacebookException("Unable to attach images", e);
         }
      }

      return object;
   }

   @Override
   public final void invoke(Object listener) {
      // DefaultAnalyticsCollector's decoder-counters lambdas (R8 name l0) are private; which of
      // onAudio/VideoEnabled/Disabled it was is not known, so nothing is forwarded here:
      // DefaultAnalyticsCollector.l0((AnalyticsListener.EventTime)this.target, (DecoderCounters)this.extra, (AnalyticsListener)listener);
   }
}
