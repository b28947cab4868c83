package barcode.writer;

import com.google.zxing.WriterException;

import java.util.EnumMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

/** Encodes contents as a barcode into a {@link BitMatrix}. */
public interface BarcodeWriter {

  /**
   * @param contents The contents to encode in the barcode
   * @param format The barcode format to generate
   * @param hints Encoding hints
   */
  BitMatrix encode(String contents, BarcodeFormat format, EnumMap hints)
      throws WriterException;
}
