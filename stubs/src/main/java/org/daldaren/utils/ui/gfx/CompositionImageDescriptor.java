/*
 * Stand-in for the platform's image composition: the images are layered in the given order, each
 * drawn over the ones before it through its alpha.
 */
package org.daldaren.utils.ui.gfx;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class CompositionImageDescriptor extends ImageDescriptor {

    private final ImageDescriptor[] images;

    private CompositionImageDescriptor(ImageDescriptor[] images) {
        this.images = images.clone();
    }

    public static ImageDescriptor compose(ImageDescriptor[] images) {
        return new CompositionImageDescriptor(images);
    }

    @Override
    public ImageData getImageData(int zoom) {
        ImageData[] layers = new ImageData[images.length];
        int width = 0, height = 0;
        for (int i = 0; i < images.length; i++) {
            layers[i] = images[i].getImageData(zoom);
            if (layers[i] == null)
                return null;
            width = Math.max(width, layers[i].width);
            height = Math.max(height, layers[i].height);
        }
        int[] result = new int[width * height];
        for (ImageData layer : layers) {
            int[] argb = argb(layer);
            for (int y = 0; y < layer.height; y++) {
                for (int x = 0; x < layer.width; x++)
                    result[y * width + x] = over(argb[y * layer.width + x], result[y * width + x]);
            }
        }
        return imageData(result, width, height);
    }

    /** Porter-Duff "over" of two non-premultiplied ARGB pixels. */
    private static int over(int top, int bottom) {
        int ta = top >>> 24, ba = bottom >>> 24;
        int a = ta + ba * (255 - ta) / 255;
        if (a == 0)
            return 0;
        int pixel = a << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int t = (top >> shift) & 0xFF, b = (bottom >> shift) & 0xFF;
            pixel |= ((t * ta + b * ba * (255 - ta) / 255) / a) << shift;
        }
        return pixel;
    }

    /** @return the pixels of the image as ARGB, row by row */
    static int[] argb(ImageData data) {
        ImageData mask = data.alphaData == null && data.getTransparencyType() != SWT.TRANSPARENCY_NONE
                ? data.getTransparencyMask() : null;
        int[] pixels = new int[data.width * data.height];
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                int alpha = data.alphaData != null ? data.getAlpha(x, y)
                        : mask != null ? (mask.getPixel(x, y) != 0 ? 255 : 0) : 255;
                pixels[y * data.width + x] = alpha << 24 | rgb.red << 16 | rgb.green << 8 | rgb.blue;
            }
        }
        return pixels;
    }

    /** @return a direct-colour image with an alpha channel from ARGB pixels */
    static ImageData imageData(int[] argb, int width, int height) {
        ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.alphaData = new byte[width * height];
        for (int i = 0; i < argb.length; i++) {
            data.setPixel(i % width, i / width, argb[i] & 0xFFFFFF);
            data.alphaData[i] = (byte) (argb[i] >>> 24);
        }
        return data;
    }
}
