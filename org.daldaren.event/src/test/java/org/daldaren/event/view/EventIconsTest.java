/*
 * Checks the icon cache that draws milestone badges and loads event type images from the graph.
 * Each test gets a fresh shell and an EventIcons built on it, with a callback that counts the
 * refreshes the cache asks for. The strongest helper samples the most opaque pixel, so colour and
 * alpha can be asserted without comparing whole images. The type icon test relies on the lookup
 * being asynchronous: the first call returns null, and the refresh callback signals that a later
 * call will find the image.
 */
package org.daldaren.event.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.Daldaren;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventIconsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Shell shell = new Shell(Display.getDefault());
    /**
     * Counts refresh requests; the type icon test expects exactly one once all lookups have
     * settled.
     */
    private final AtomicInteger refreshes = new AtomicInteger();
    private final EventIcons icons = new EventIcons(shell, refreshes::incrementAndGet);

    @After
    public void close() {
        shell.dispose();
        // Clears the session that typeIconsAreReadFromTheDatabase opened, so it does not leak into
        // other tests.
        Daldaren.setSession(null);
    }

    /** The colour and alpha of the most opaque pixel. */
    private static int[] strongest(Image image) {
        ImageData data = image.getImageData();
        // Starts at alpha 0, so a fully transparent image reports black with alpha 0; on ties the
        // first pixel in row order wins, because the comparison is strictly greater.
        int[] best = { 0, 0 };
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                int alpha = data.getAlpha(x, y);
                if (alpha > best[1]) {
                    // The pixel is mapped through the palette and packed as 0xRRGGBB, e.g. red
                    // 255, green 200 and blue 0 give 0xFFC800.
                    RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                    best = new int[] { rgb.red << 16 | rgb.green << 8 | rgb.blue, alpha };
                }
            }
        }
        return best;
    }

    @Test
    public void milestoneIconsShowTheLabelAndAreCached() {
        Image milestone = icons.getMilestoneIcon("3", false, false);
        assertNotNull(milestone);
        assertEquals(16, milestone.getBounds().width);
        // A second request with the same arguments returns the cached instance rather than a new
        // image.
        assertSame(milestone, icons.getMilestoneIcon("3", false, false));
        // A null label and an empty label share one cache entry.
        assertSame(icons.getMilestoneIcon(null, false, false), icons.getMilestoneIcon("", false, false));
        assertEquals(0xFFC800, strongest(milestone)[0]);
        assertEquals(255, strongest(milestone)[1]);

        // The second flag gives a separate image whose most opaque pixel is black instead of
        // 0xFFC800; the third flag lowers the peak alpha from 255 to 128.
        Image baseline = icons.getMilestoneIcon("3", true, false);
        assertNotSame(milestone, baseline);
        assertEquals(0, strongest(baseline)[0]);
        Image faded = icons.getMilestoneIcon("3", false, true);
        assertEquals(128, strongest(faded)[1]);

        // With all three flags set, no return icon is given.
        assertNull(icons.getReturnIcon(true, true, true));
    }

    @Test
    public void typeIconsAreReadFromTheDatabase() throws Exception {
        // A 16 by 16 direct-palette image filled with pure red; it is saved as a PNG next to the
        // graph file so that the value directive can name it by a relative path.
        ImageData red = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                red.setPixel(x, y, 0xFF0000);
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { red };
        loader.save(tmp.getRoot().toPath().resolve("alarm.png").toString(), SWT.IMAGE_PNG);
        // The HasImage statement links the Alarm type to the icon resource whose value is the PNG;
        // Plain has only a name, and Unknown is not in the graph at all.
        EventFilterPreferencesTest.session(tmp,
                "value http://x/Icons/Alarm alarm.png",
                "statement http://x/Types/Alarm http://www.daldaren.org/Viewpoint-1.2/ConstantImageRule/HasImage http://x/Icons/Alarm",
                "name http://x/Types/Plain Plain");

        // the session answers in order, so the types without an image are settled before the alarm
        assertNull(icons.getEventTypeIcon("http://x/Types/Plain"));
        assertNull(icons.getEventTypeIcon("http://x/Types/Unknown"));
        assertNull(icons.getEventTypeIcon("http://x/Types/Alarm"));
        // Runs the UI loop until the loaded alarm image has triggered its one refresh.
        EventTableTest.waitUntil(() -> refreshes.get() == 1);
        assertEquals(0xFF0000, strongest(icons.getEventTypeIcon("http://x/Types/Alarm"))[0]);
        assertNull(icons.getEventTypeIcon("http://x/Types/Plain"));
        assertNull(icons.getEventTypeIcon(null));
        // Drains the pending UI events so that any extra refresh posted by the null or repeated
        // lookups would be counted before the assertion.
        while (Display.getDefault().readAndDispatch()) {
            // no further refresh is asked
        }
        assertEquals(1, refreshes.get());
    }
}
