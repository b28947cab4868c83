/*
 * Wraps a BarhopperV3 recognizer that shares a single RecognitionOptions object, which the
 * constructor fills from the options passed in. recognize hands an image buffer to the recognizer
 * in whichever form the buffer allows. buildResult turns a ScanDetails record and a payload string
 * into an l_2 made of the date and time fields plus a code pulled out by regex. barhopper must be
 * assigned before recognize is called.
 */
package app.barcode;

import android.content.Context;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.z_2;
import com.google.android.libraries.barhopper.BarhopperV3;
import com.google.android.libraries.barhopper.RecognitionOptions;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.Checks;

import app.scan.proto.RecognitionResult;
import app.scan.proto.ScanDetails;

public final class BarcodeDetector extends h0_2 {
  /**
   * The six counts add up to 36, the number of two-value rows in PARAMETER_TABLE.
   */
  public static final int[] SUPPORTED_SIZES = {5, 7, 7, 7, 5, 5};
  public static final double[][] PARAMETER_TABLE = {
          {0.075, 1.0}, {0.1, 1.0}, {0.125, 1.0},
          {0.2, 2.0},   {0.2, 0.5}, {0.15, 1.0},
          {0.2, 1.0},   {0.25, 1.0}, {0.35, 2.0},
          {0.35, 0.5},  {0.35, 3.0}, {0.35, 0.3333},
          {0.3, 1.0},   {0.4, 1.0},  {0.5, 1.0},
          {0.5, 2.0},   {0.5, 0.5},  {0.5, 3.0},
          {0.5, 0.3333}, {0.6, 1.0}, {0.8, 1.0},
          {1.0, 1.0},   {0.65, 2.0}, {0.65, 0.5},
          {0.65, 3.0},  {0.65, 0.3333}, {1.0, 1.0},
          {0.8, 2.0},   {0.8, 0.5},  {0.8, 3.0},
          {0.8, 0.3333}, {1.0, 1.0}, {0.95, 2.0},
          {0.95, 0.5},  {0.95, 3.0}, {0.95, 0.3333}
  };
  public final RecognitionOptions recognitionOptions = new RecognitionOptions();
  public final Context applicationContext;
  public BarhopperV3 barhopper;

  public BarcodeDetector(Context context, z_2 options) {
    applicationContext = context;
    recognitionOptions.a(options.a);
  }

  public static l_2 buildResult(ScanDetails details, String payload, String splitPattern) {
    if (details == null || payload == null) {
      return null;
    }
    // splitPattern is compiled on every call and needs at least one capturing group, because
    // group(1) of the first match becomes the code; for example, "ID:(\\d+)" on "x ID:42" gives
    // "42", and no match gives a null code.
    Matcher matcher = Pattern.compile(splitPattern).matcher(payload);
    String code = matcher.find() ? matcher.group(1) : null;
    return new l_2(
        details.getYear(),
        details.getMonth(),
        details.getDay(),
        details.getHours(),
        details.getMinutes(),
        details.getSeconds(),
        details.isUtc(),
        code);
  }

  public final RecognitionResult recognize(ByteBuffer buffer, r0_2 metadata) {
    BarhopperV3 bh = barhopper;
    Checks.notNull(bh);
    Checks.notNull(buffer);
    int width = metadata.c;
    int height = metadata.b;
    RecognitionOptions options = recognitionOptions;
    if (buffer.isDirect()) {
      // Height goes before width in both recognizer calls.
      return bh.c(height, width, buffer, options);
    }
    if (buffer.hasArray() && buffer.arrayOffset() == 0) {
      // A heap buffer with offset 0 passes its whole backing array, not only the bytes between its
      // position and its limit.
      return bh.j(height, width, buffer.array(), options);
    }
    // other buffers are copied into a fresh array
    byte[] copy = new byte[buffer.remaining()];
    // get copies the remaining bytes and moves the buffer's position to its limit.
    buffer.get(copy);
    return bh.j(height, width, copy, options);
  }
}
