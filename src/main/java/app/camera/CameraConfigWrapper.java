/*
 * Wraps a CameraX Config as a read-only ReadableConfig. Its Builder copies the options whose ids
 * start with the capture-request stem out of another config into a mutable bundle, through a
 * TaggedCallback of kind 0 that inserts each match with its priority and value. build then wraps
 * an OptionsBundle made from that bundle in a new wrapper.
 */
package app.camera;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.core.ExtendableBuilder;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.ReadableConfig;

import java.util.Set;

/**
 * Every ReadableConfig call is forwarded to the wrapped config through getConfig().
 */
public class CameraConfigWrapper implements ReadableConfig {
   /**
    * The wrapped config; getConfig returns this same object.
    */
   public final Config config;

   public CameraConfigWrapper(Config config) {
      this.config = config;
   }

   @Override
   public final Object retrieveOption(Config.Option option) {
      return this.getConfig().retrieveOption(option);
   }

   @Override
   public final Config getConfig() {
      return this.config;
   }

   @Override
   public final Set listOptions() {
      return this.getConfig().listOptions();
   }

   @Override
   public final Object retrieveOption(Config.Option option, Object valueIfMissing) {
      return this.getConfig().retrieveOption(option, valueIfMissing);
   }

   @Override
   public final Config.OptionPriority getOptionPriority(Config.Option option) {
      return this.getConfig().getOptionPriority(option);
   }

   @Override
   public final boolean containsOption(Config.Option option) {
      Config.Option configOption = option;
      return this.getConfig().containsOption(configOption);
   }

   @Override
   public final void findOptions(String idSearchString, Config.OptionMatcher matcher) {
      this.getConfig().findOptions(idSearchString, matcher);
   }

   @Override
   public final Object retrieveOptionWithPriority(Config.Option option, Config.OptionPriority priority) {
      return this.getConfig().retrieveOptionWithPriority(option, priority);
   }

   @Override
   public final Set getPriorities(Config.Option option) {
      return this.getConfig().getPriorities(option);
   }

   public static final class Builder implements ExtendableBuilder<CameraConfigWrapper> {
      /**
       * Starts empty and, through from, is filled by TaggedCallback.onOptionMatched.
       */
      public final MutableOptionsBundle bundle;

      public Builder() {
         this.bundle = MutableOptionsBundle.create();
      }

      /**
       * All copying happens synchronously inside this call.
       */
      public static CameraConfigWrapper.Builder from(Config other) {
         CameraConfigWrapper.Builder builder = new CameraConfigWrapper.Builder();
         // The builder is returned as soon as other.findOptions returns, so anything added from
         // other must be added during that call.
         TaggedCallback taggedCallback = new TaggedCallback(builder, 0, other);
         // findOptions visits each option whose id begins with the stem; the callback returns true
         // every time, so every match is copied.
         other.findOptions(Camera2ImplConfig.CAPTURE_REQUEST_ID_STEM, taggedCallback);
         return builder;
      }

      public final CameraConfigWrapper build() {
         // Each build returns a new wrapper around OptionsBundle.from of the bundle.
         return new CameraConfigWrapper(OptionsBundle.from(this.bundle));
      }

      @Override
      public final MutableConfig getMutableConfig() {
         throw null;
      }
   }
}
