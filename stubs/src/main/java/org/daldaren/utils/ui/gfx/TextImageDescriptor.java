/*
 * Stand-in for the platform's text image: the text drawn centred on a transparent image of the
 * given size, in the given font and RGB colour.
 */
package org.daldaren.utils.ui.gfx;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class TextImageDescriptor extends ImageDescriptor {

    private final String text;
    private final int width, height;
    private final String fontName;
    private final int fontHeight, fontStyle;
    private final int rgb;

    public TextImageDescriptor(String text, int width, int height, String fontName, int fontHeight, int fontStyle, int rgb) {
        this.text = text;
        this.width = width;
        this.height = height;
        this.fontName = fontName;
        this.fontHeight = fontHeight;
        this.fontStyle = fontStyle;
        this.rgb = rgb;
    }

    @Override
    public ImageData getImageData(int zoom) {
        if (zoom != 100)
            return null;
        // White text on black: the brightness of each pixel becomes the alpha of the text colour.
        Display display = Display.getDefault();
        Image image = new Image(display, width, height);
        Font font = new Font(display, fontName, fontHeight, fontStyle);
        ImageData drawn;
        try {
            GC gc = new GC(image);
            try {
                gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
                gc.fillRectangle(0, 0, width, height);
                gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
                gc.setFont(font);
                Point extent = gc.textExtent(text);
                gc.drawText(text, (width - extent.x) / 2, (height - extent.y) / 2, true);
            } finally {
                gc.dispose();
            }
            drawn = image.getImageData();
        } finally {
            font.dispose();
            image.dispose();
        }
        int[] argb = CompositionImageDescriptor.argb(drawn);
        for (int i = 0; i < argb.length; i++) {
            int brightness = Math.max((argb[i] >> 16) & 0xFF, Math.max((argb[i] >> 8) & 0xFF, argb[i] & 0xFF));
            argb[i] = brightness << 24 | (rgb & 0xFFFFFF);
        }
        return CompositionImageDescriptor.imageData(argb, width, height);
    }
}
