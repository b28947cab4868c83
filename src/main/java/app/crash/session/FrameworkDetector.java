/*
 * Works out which cross-platform framework the app was built with. FrameworkInfo reads the outer
 * context: a nonzero Unity version string resource means Unity, and its value becomes the version.
 * Otherwise, a successful open of a Flutter asset means Flutter, with no version. If neither check
 * succeeds, both fields stay null.
 */
package app.crash.session;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import com.google.firebase.crashlytics.internal.common.CommonUtils;

public final class FrameworkDetector {
  public final Context context;
  public FrameworkInfo frameworkInfo;

  public FrameworkDetector(Context context) {
    this.context = context;
    this.frameworkInfo = null;
  }

  public final class FrameworkInfo {
    public final String framework;
    public final String frameworkVersion;

    public FrameworkInfo() {
      int unityResourceId = CommonUtils.getResourcesIdentifier(context, "com.google.firebase.crashlytics.unity_version", "string");
      // Unity is checked first, so an app with both markers reports Unity.
      if (unityResourceId != 0) {
        this.frameworkVersion = context.getResources().getString(unityResourceId);
        this.framework = "Unity";
        return;
      }
      // a Flutter app ships this asset
      boolean hasFlutterAssets = false;
      if (context.getAssets() != null) {
        try {
          // Only whether the asset opens matters; the stream is closed at once and never read.
          InputStream is = context.getAssets().open("flutter_assets/NOTICES.Z");
          if (is != null) {
            is.close();
          }
          hasFlutterAssets = true;
        } catch (IOException e) {
          hasFlutterAssets = false;
        }
      }
      if (hasFlutterAssets) {
        this.frameworkVersion = null;
        this.framework = "Flutter";
        return;
      }
      this.frameworkVersion = null;
      this.framework = null;
    }
  }
}
