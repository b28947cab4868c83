/*
 * Wraps one network service, found through Android's NsdServiceInfo, as a list row. DeviceView
 * renders it, and the service is kept in a final field.
 */
package app.cards2;

import android.net.nsd.NsdServiceInfo;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.DeviceView;

public final class DeviceRow extends PresenterFactory {
  public final NsdServiceInfo service;

  public DeviceRow(NsdServiceInfo nsdServiceInfo) {
    this.service = nsdServiceInfo;
  }

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return DeviceView.class;
  }
}
