/*
 * Picks a concrete barcode writer for the requested format and passes the call straight to it,
 * returning that writer's matrix unchanged. A new writer is built on every call, so calls share no
 * state.
 */
package barcode.writer;

import com.google.android.gms.internal.measurement.n0_2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.EnumMap;

import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

/** Hands the encoding over to the writer that supports the requested barcode format. */
public final class FormatDispatchWriter implements BarcodeWriter {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, EnumMap hints) throws WriterException {
    BarcodeWriter writer;
    // The switch uses the enum's declaration position rather than the constant itself, so the
    // mapping holds only while BarcodeFormat keeps its constants in the order the case comments
    // give; a null format throws NullPointerException here.
    switch (format.ordinal()) {
      case 0: // Aztec
        writer = new AztecWriter();
        break;
      case 1: // Codabar
        writer = new CodaBarWriter();
        break;
      case 2: // Code 39
        writer = new Code39Writer();
        break;
      case 3: // Code 93
        writer = new Code93Writer();
        break;
      case 4: // Code 128
        writer = new Code128Writer();
        break;
      case 5: // Data Matrix
        writer = new n0_2(4);
        break;
      case 6: // EAN-8
        writer = new EAN8Writer();
        break;
      case 7: // EAN-13
        writer = new EAN13Writer();
        break;
      case 8: // ITF
        writer = new ITFWriter();
        break;
      case 10: // PDF417
        writer = new PDF417Writer();
        break;
      case 11: // QR Code
        writer = new QRCodeWriter();
        break;
      case 14: // UPC-A
        writer = new UPCAWriter();
        break;
      case 15: // UPC-E
        writer = new UPCEWriter();
        break;
      // Ordinals 9, 12 and 13, and any above 15, have no writer and end here before any encoding
      // is attempted.
      default:
        throw new IllegalArgumentException("No encoder available for format " + format);
    }
    // Contents, format and hints go through untouched, and a WriterException from the chosen
    // writer propagates to the caller.
    return writer.encode(contents, format, hints);
  }
}
