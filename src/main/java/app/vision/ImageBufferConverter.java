/*
 * Turns an InputImage into a single buffer of bytes for the detector, with all luma first and
 * chroma pairs after it. toByteBuffer branches on the format. Format -1 converts bitmap pixels
 * from RGB with integer weights. Format 35 copies the three planes, in bulk when the chroma planes
 * share one interleaved buffer and otherwise through copyPlane. A format with no branch raises an
 * MlKitException.
 */
package app.vision;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

import com.google.android.gms.common.internal.Preconditions;

import vision.image.InputImage;

public final class ImageBufferConverter {

    // Copies one image plane into the output array, writing every step-th byte starting at offset
    public static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        // The row count is the buffer size over the row stride, rounded up because the last row
        // may stop short of a full stride; e.g. limit 1000 and stride 256 give (1000 + 255) / 256
        // = 4 rows.
        int limit = ((buffer.limit() + plane.getRowStride()) - 1) / plane.getRowStride();
        // An empty buffer gives zero rows, and nothing is written.
        if (limit == 0) {
            return;
        }
        // The column count scales the width by the plane's vertical subsampling; e.g. a 640 x 480
        // image with a 240-row plane gives 480 / 240 = 2 and 640 / 2 = 320 columns, while a
        // 480-row plane gives 640.
        int columns = width / (height / limit);
        int outIndex = offset;
        int rowStart = 0;
        for (int row = 0; row < limit; row++) {
            int position = rowStart;
            for (int column = 0; column < columns; column++) {
                out[outIndex] = buffer.get(position);
                outIndex += step;
                position += plane.getPixelStride();
            }
            // The source moves by the pixel stride within a row and by the row stride between
            // rows, so bytes past the last column of each row are skipped.
            rowStart += plane.getRowStride();
        }
    }

    // Converts the image into NV21 bytes: full-size Y plane followed by interleaved V/U samples
    public static ByteBuffer toByteBuffer(InputImage inputImage) throws MlKitException {
        int row = 0;
        int yIndex = 0;
        int format = inputImage.format;
        if (format != 17) {
            if (format != 35) {
                if (format != 842094169) {
                    if (format == -1) {
                        Bitmap bitmap = inputImage.bitmap;
                        Preconditions.checkNotNull(bitmap);
                        // Hardware bitmaps are first copied to ARGB_8888 because getPixels cannot
                        // read them.
                        if (Build.VERSION.SDK_INT >= 26 && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, bitmap.isMutable());
                        }
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int pixelCount = width * height;
                        int[] pixels = new int[pixelCount];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                        int halfHeight = (int) Math.ceil(height / 2.0d);
                        int halfWidth = (int) Math.ceil(width / 2.0d);
                        // Room for every Y byte plus two chroma bytes per 2 x 2 block, rounded up
                        // for odd sizes; e.g. 3 x 3 gives 9 + (2 + 2) * 2 = 17 bytes.
                        ByteBuffer output = ByteBuffer.allocateDirect((halfHeight + halfHeight) * halfWidth + pixelCount);
                        int pixelIndex = 0;
                        int uvIndex = pixelCount;
                        while (row < height) {
                            for (int column = 0; column < width; column++) {
                                int pixel = pixels[pixelIndex];
                                int blue = pixel & 255;
                                int nextYIndex = yIndex + 1;
                                int redBits = pixel >> 16;
                                int red = redBits & 255;
                                int green = (pixel >> 8) & 255;
                                // Y uses the fixed-point weights 66, 129 and 25, shifted right by
                                // 8, plus 16; e.g. white 255, 255, 255 gives (56100 + 128) >> 8 =
                                // 219, and 219 + 16 = 235.
                                output.put(yIndex, (byte) Math.min(255, (((((red * 66) + (green * 129)) + (blue * 25)) + 128) >> 8) + 16));
                                // A chroma pair is written only when both the row and the running
                                // pixel index are even: the red-weighted sample first, then the
                                // blue-weighted one, and uvIndex moves on by two.
                                if (row % 2 == 0 && pixelIndex % 2 == 0) {
                                    int secondIndex = uvIndex + 1;
                                    output.put(uvIndex, (byte) Math.min(255, (((((red * 112) - (green * 94)) - (blue * 18)) + 128) >> 8) + 128));
                                    uvIndex = secondIndex + 1;
                                    output.put(secondIndex, (byte) Math.min(255, (((((red * -38) - (green * 74)) + (blue * 112)) + 128) >> 8) + 128));
                                }
                                pixelIndex++;
                                yIndex = nextYIndex;
                            }
                            row++;
                        }
                        return output;
                    }
                    // Any format without a branch above ends in this exception.
                    throw new MlKitException("Unsupported image format", 13);
                }
                Preconditions.checkNotNull(null);
                throw null;
            }
            Image.Plane[] planes = inputImage.getPlanes();
            Preconditions.checkNotNull(planes);
            int width = inputImage.width;
            int height = inputImage.height;
            int ySize = width * height;
            // The output holds ySize bytes from plane 0 followed by ySize / 4 bytes for each of
            // planes 1 and 2; e.g. 640 x 480 gives 307200 + 76800 + 76800 = 460800 bytes.
            byte[] nv21 = new byte[((ySize / 4) + (ySize / 4)) + ySize];
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            int position = vBuffer.position();
            int limit = uBuffer.limit();
            // When the chroma planes already share one interleaved buffer, V shifted by one byte equals U trimmed by one
            vBuffer.position(position + 1);
            uBuffer.limit(limit - 1);
            // e.g. for 640 x 480, the shifted plane-2 buffer must have 2 * 307200 / 4 - 2 = 153598
            // bytes left and match plane 1 byte for byte.
            boolean interleaved = vBuffer.remaining() == (((ySize + ySize) / 4) - 2) && vBuffer.compareTo(uBuffer) == 0;
            // Position and limit are restored so the copies below read the planes within their
            // original bounds.
            vBuffer.position(position);
            uBuffer.limit(limit);
            if (interleaved) {
                planes[0].getBuffer().get(nv21, 0, ySize);
                ByteBuffer chromaBuffer = planes[1].getBuffer();
                // The first plane-2 byte goes to ySize, then plane 1, which starts one byte later
                // in the shared buffer, fills the remaining ySize / 2 - 1 bytes, so plane-2 and
                // plane-1 samples alternate.
                planes[2].getBuffer().get(nv21, ySize, 1);
                chromaBuffer.get(nv21, ySize + 1, ((ySize + ySize) / 4) - 1);
            } else {
                copyPlane(planes[0], width, height, nv21, 0, 1);
                // Otherwise each chroma plane is copied with step 2: plane 2 into the even offsets
                // from ySize, and plane 1 into the odd offsets from ySize + 1.
                copyPlane(planes[1], width, height, nv21, ySize + 1, 2);
                copyPlane(planes[2], width, height, nv21, ySize, 2);
            }
            return ByteBuffer.wrap(nv21);
        } else {
            Preconditions.checkNotNull(null);
            throw null;
        }
    }
}
