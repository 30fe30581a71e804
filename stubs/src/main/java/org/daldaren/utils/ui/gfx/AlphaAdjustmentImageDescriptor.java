/*
 * Stand-in for the platform's alpha adjustment: every pixel's alpha is scaled by alpha / 255.
 */
package org.daldaren.utils.ui.gfx;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class AlphaAdjustmentImageDescriptor extends ImageDescriptor {

    private final ImageDescriptor image;
    private final int alpha;

    private AlphaAdjustmentImageDescriptor(ImageDescriptor image, int alpha) {
        this.image = image;
        this.alpha = alpha;
    }

    public static ImageDescriptor adjustAlpha(ImageDescriptor image, int alpha) {
        return new AlphaAdjustmentImageDescriptor(image, alpha);
    }

    @Override
    public ImageData getImageData(int zoom) {
        ImageData data = image.getImageData(zoom);
        if (data == null)
            return null;
        int[] argb = CompositionImageDescriptor.argb(data);
        for (int i = 0; i < argb.length; i++)
            argb[i] = ((argb[i] >>> 24) * alpha / 255) << 24 | (argb[i] & 0xFFFFFF);
        return CompositionImageDescriptor.imageData(argb, data.width, data.height);
    }
}
