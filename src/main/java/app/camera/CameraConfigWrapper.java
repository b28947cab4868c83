package app.camera;

import androidx.camera.core.impl.f;
import androidx.camera.core.impl.l_2;
import androidx.camera.core.impl.m_2;
import androidx.camera.core.impl.n_2;
import androidx.camera.core.impl.p_2;

import cameracore.ConfigBuilder;

import java.util.Set;

/**
 * Every p_2 call is forwarded to the wrapped config through b().
 */
public class CameraConfigWrapper implements p_2 {
   public final f config;

   public CameraConfigWrapper(f config) {
      this.config = config;
   }

   @Override
   public final Object a(f.a_2 option) {
      return this.b().a(option);
   }

   @Override
   public final f b() {
      return this.config;
   }

   @Override
   public final Set c() {
      return this.b().c();
   }

   @Override
   public final Object d(f.a_2 option, Object valueIfMissing) {
      return this.b().d(option, valueIfMissing);
   }

   @Override
   public final f.b_2 e(f.a_2 option) {
      return this.b().e(option);
   }

   @Override
   public final boolean h(f.a_2 option) {
      // Throws ClassCastException for options that are not an a_2.
      androidx.camera.core.impl.a_2 configOption = (androidx.camera.core.impl.a_2)option;
      return this.b().h(configOption);
   }

   @Override
   public final void j(TaggedCallback callback) {
      this.b().j(callback);
   }

   @Override
   public final Object l(f.a_2 option, f.b_2 priority) {
      return this.b().l(option, priority);
   }

   @Override
   public final Set r(f.a_2 option) {
      return this.b().r(option);
   }

   public static final class Builder implements ConfigBuilder<CameraConfigWrapper> {
      public final m_2 bundle;

      public Builder() {
         this.bundle = m_2.B();
      }

      public static CameraConfigWrapper.Builder fromConfig(f other) {
         CameraConfigWrapper.Builder builder = new CameraConfigWrapper.Builder();
         // The builder is returned as soon as other.j returns, so anything added from other must
         // be added during that call.
         TaggedCallback taggedCallback = new TaggedCallback(builder, 0, other);
         other.j(taggedCallback);
         return builder;
      }

      public final CameraConfigWrapper build() {
         // Each build returns a new wrapper around n_2.A of the bundle.
         return new CameraConfigWrapper(n_2.A(this.bundle));
      }

      @Override
      public final l_2 getMutableConfig() {
         throw null;
      }
   }
}
