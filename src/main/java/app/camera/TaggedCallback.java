package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Surface;

import androidx.camera.view.TextureViewImpl;

import cameracore.CameraLog;
import cameracore.CameraRuntime;
import cameracore.InitTask;
import concurrent.FutureAdapter;
import executors.ExecutorUtils;
import fbcore.AttachmentStore;
import guard.SyncGuard;
import mapping.ListUtils;
import share.Photo;
import transport.TransportContext;
import upload.Uploader;

import com.facebook.FacebookException;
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
public final class TaggedCallback implements FutureAdapter.Resolver, SyncGuard.CriticalSection, ListUtils.Mapper, ListenerSet.Event {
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
      return uploader.eventStore.loadBatch(transportContext);
   }

   @Override
   public final Object attachCompleter(FutureAdapter.Completer completer) {
      Object extra = this.extra;
      Object target = this.target;
      // Kind 1 takes a CameraRuntime and a Context, kind 2 an AtomicReference and a String, and
      // any other kind a TextureViewImpl and a Surface. The return value is a label.
      switch(this.kind) {
      case 1: {
         CameraRuntime runtime = (CameraRuntime)target;
         Context context = (Context)extra;
         Executor executor = runtime.executor;
         // The start time is read before queuing, so the time spent waiting in the executor counts
         // toward initialisation.
         long elapsedRealtime = SystemClock.elapsedRealtime();
         executor.execute(new InitTask(runtime, context, executor, completer, elapsedRealtime));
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
         CameraLog.debug("TextureViewImpl");
         // The completer receives the surface result on the default executor.
         textureView.h.a(surface, ExecutorUtils.defaultExecutor(), result -> completer.set(result));
         return "provideSurface[request=" + textureView.h + " surface=" + surface + "]";
      }
      }
   }

   @Override
   public final JSONObject map(Photo photo) {
      UUID callId = (UUID)this.target;
      ArrayList attachments = (ArrayList)this.extra;
      JSONObject object = null;
      Bitmap bitmap = photo.bitmap;
      AttachmentStore.Attachment attachment;
      // A bitmap takes precedence over imageUrl. A photo with neither maps to null and adds no
      // attachment.
      if (bitmap != null) {
         attachment = AttachmentStore.fromBitmap(callId, bitmap);
      } else {
         Uri imageUrl = photo.imageUrl;
         if (imageUrl != null) {
            attachment = AttachmentStore.fromUri(callId, imageUrl);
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
            object.put("url", attachment.attachmentUrl);
            // user_generated is written only when true; otherwise it is absent.
            if (photo.userGenerated) {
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
      DefaultAnalyticsCollector.l0((AnalyticsListener.EventTime)this.target, (DecoderCounters)this.extra, (AnalyticsListener)listener);
   }
}
