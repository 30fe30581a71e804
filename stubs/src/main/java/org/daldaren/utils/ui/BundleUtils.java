/*
 * Stand-in for the platform's bundle helpers: an image from an entry of an installed bundle.
 */
package org.daldaren.utils.ui;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class BundleUtils {

    private BundleUtils() {
    }

    /** @return the image of the bundle's entry, or null when the bundle or the entry is missing */
    public static ImageDescriptor getImageDescriptorFromPlugin(String bundleId, String path) {
        Bundle self = FrameworkUtil.getBundle(BundleUtils.class);
        if (self == null || self.getBundleContext() == null)
            return null;
        for (Bundle bundle : self.getBundleContext().getBundles()) {
            if (bundleId.equals(bundle.getSymbolicName())) {
                URL entry = bundle.getEntry(path);
                return entry != null ? ImageDescriptor.createFromURL(entry) : null;
            }
        }
        return null;
    }
}
