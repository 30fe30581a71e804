/*
 * Supplies images for the Events table: event type icons looked up in the database, generated
 * milestone and baseline diamonds, and return status icons from the silk bundle. Every image is
 * created through a LocalResourceManager owned by the control, so the images live and die with
 * that control. Type icons are fetched asynchronously: the first request returns null and starts a
 * database read. The result is stored on the display thread, and the refresh callback then lets
 * the viewer ask again and receive the cached image.
 */
package org.daldaren.event.view;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.daldaren.Daldaren;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.common.procedure.adapter.ProcedureAdapter;
import org.daldaren.db.common.request.UnaryRead;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.event.Activator;
import org.daldaren.ui.icons.GraphImageDescriptor;
import org.daldaren.utils.ui.BundleUtils;
import org.daldaren.utils.ui.gfx.AlphaAdjustmentImageDescriptor;
import org.daldaren.utils.ui.gfx.CompositionImageDescriptor;
import org.daldaren.utils.ui.gfx.TextImageDescriptor;
import org.daldaren.viewpoint.ontology.ViewpointResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Icon cache for event type icons (resolved asynchronously from the event type
 * resource in the database) as well as milestone and return status icons.
 */
public class EventIcons {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventIcons.class);

    /**
     * Bundle from which the three return status icons are loaded.
     */
    private static final String SILK_BUNDLE = "com.famfamfam.silk";

    /**
     * Created with the control as owner, so every image made through it is disposed together with
     * the control.
     */
    private final ResourceManager resources;

    /** Callback requesting a viewer refresh once an async icon has been resolved; may be <code>null</code>. */
    private final Runnable refreshCallback;
    private final Display display;
    /** Used for {@link Control#isDisposed()} checks before applying async icon results. */
    private final Control control;

    /** Resolved event type icons; an entry is created also for types resolving to no icon (null value). */
    private final Map<String, Image> typeIcons = new HashMap<>();
    /** Event type URIs whose icon resolution is currently requested. */
    private final Set<String> resolving = new HashSet<>();
    /** Generated milestone icons keyed by the shape, fading and label. */
    private final Map<String, Image> milestoneIcons = new HashMap<>();
    /** Return status icons from the silk bundle; <code>null</code> if not found. */
    private final Image returnedIcon, returnEventIcon, notReturnedIcon;

    public EventIcons(Control control, Runnable refreshCallback) {
        this.resources = new LocalResourceManager(JFaceResources.getResources(), control);
        this.refreshCallback = refreshCallback;
        this.display = control.getDisplay();
        this.control = control;
        // The three return icons are loaded once, eagerly; any that cannot be found stays null for
        // the life of this instance.
        this.returnedIcon = silkIcon("icons/tick.png");
        this.returnEventIcon = silkIcon("icons/arrow_undo.png");
        this.notReturnedIcon = silkIcon("icons/cross.png");
    }

    private Image silkIcon(String path) {
        ImageDescriptor descriptor = BundleUtils.getImageDescriptorFromPlugin(SILK_BUNDLE, path);
        return (descriptor != null) ? resources.createImage(descriptor) : null;
    }


    // Event type icons

    /**
     * @param typeUri the event type resource URI; resolved asynchronously the
     *        first time it is requested
     * @return the icon if the resolution has completed already, <code>null</code> otherwise
     */
    public Image getEventTypeIcon(String typeUri) {
        if (typeUri == null)
            return null;
        // Types already resolved, including those with no icon, are answered from the cache and
        // never re-requested.
        if (typeIcons.containsKey(typeUri))
            return typeIcons.get(typeUri);

        // Until the asynchronous read completes, callers get null and must render without an icon.
        resolveEventTypeIcon(typeUri);
        return null;
    }

    private void resolveEventTypeIcon(final String typeUri) {
        // Set.add returns false when the URI is already pending, so repeated calls while the read
        // runs start no further requests.
        if (!resolving.add(typeUri))
            return;

        // The callbacks run off the display thread, so both paths hand over to resolved(), which
        // moves the work onto it.
        Daldaren.getSession().asyncRequest(new EventTypeImageRequest(typeUri), new ProcedureAdapter<ImageDescriptor>() {
            @Override
            public void execute(ImageDescriptor descriptor) {
                resolved(typeUri, descriptor);
            }
            @Override
            public void exception(Throwable t) {
                LOGGER.warn("Failed to resolve icon for event type {}", typeUri, t);
                // A failure is cached as "no icon", so the type is not re-read on every later
                // repaint.
                resolved(typeUri, null);
            }
        });
    }

    private void resolved(final String typeUri, final ImageDescriptor descriptor) {
        // Both maps and the resource manager are touched only on the display thread, which keeps
        // the un-synchronized HashMap and HashSet consistent.
        display.asyncExec(() -> {
            // After disposal the resource manager's images are gone, so the result is dropped and
            // neither map is changed.
            if (control.isDisposed())
                return;
            resolving.remove(typeUri);
            // The image is created here, on the display thread, from the descriptor built during
            // the database read.
            typeIcons.put(typeUri, (descriptor != null) ? resources.createImage(descriptor) : null);
            // A refresh is requested only when an icon actually appeared; a null result would not
            // change what is drawn.
            if (descriptor != null && refreshCallback != null)
                refreshCallback.run();
        });
    }


    // Milestone icons

    /**
     * Generates a diamond shaped icon with a milestone/baseline label inside.
     *
     * @param label the milestone index, or baseline name, may be <code>null</code>
     * @param isBaseline <code>true</code> for a baseline, <code>false</code> for a milestone
     * @param faded whether a faded out (inactive milestone) icon should be used
     * @return the icon image, <code>null</code> if the diamond image is missing
     */
    public Image getMilestoneIcon(String label, boolean isBaseline, boolean faded) {
        // Keys combine kind, fading and text: label "3" for a faded milestone gives "mf3", and a
        // non-faded baseline with a null label gives "b-?".
        String text = (label != null && !label.isEmpty()) ? label : "?";
        String key = (isBaseline ? "b" : "m") + (faded ? "f" : "-") + text;

        Image image = milestoneIcons.get(key);
        if (image != null)
            return image;

        ImageDescriptor diamond = (isBaseline) ? Activator.DIAMOND2_ICON : Activator.DIAMOND_ICON;
        // A missing diamond image yields null without caching, so the check is repeated on every
        // call.
        if (diamond == null)
            return null;
        // Baseline labels are drawn with color value 0 and milestone labels in orange.
        int color = (isBaseline) ? 0 : Color.ORANGE.getRGB();
        ImageDescriptor number = new TextImageDescriptor(text, 16, 16,
                "Tahoma", 8, 0, color);

        // The label image is layered over the diamond.
        ImageDescriptor descriptor = CompositionImageDescriptor.compose(new ImageDescriptor[] {
                diamond, number });
        if (faded)
            descriptor = AlphaAdjustmentImageDescriptor.adjustAlpha(descriptor, 128);
        image = resources.createImage(descriptor);
        milestoneIcons.put(key, image);
        return image;
    }


    // Return status icons

    /**
     * @param noReturn set if the event has no return status
     * @param returned set if a return event exists for the event
     * @param isReturnEvent set if the event itself is a return event
     * @return the return status icon, <code>null</code> if <code>noReturn</code> is set
     */
    public Image getReturnIcon(boolean noReturn, boolean returned, boolean isReturnEvent) {
        // Checks run in a fixed order: noReturn wins, then returned, then isReturnEvent, so
        // returned and isReturnEvent both set gives the tick icon.
        if (noReturn)
            return null;
        if (returned)
            return returnedIcon;
        if (isReturnEvent)
            return returnEventIcon;
        return notReturnedIcon;
    }

    /**
     * Resolves the icon of an event type resource in the database.
     */
    private static class EventTypeImageRequest extends UnaryRead<String, ImageDescriptor> {
        public EventTypeImageRequest(String typeUri) {
            super(typeUri);
        }
        @Override
        public ImageDescriptor perform(ReadGraph graph) throws DatabaseException {
            // An URI that does not resolve to a resource in the database gives no icon instead of
            // an error.
            Resource type = graph.getPossibleResource(parameter);
            if (type == null)
                return null;
            ViewpointResource VP = ViewpointResource.getInstance(graph);
            // The icon is taken from the type's ConstantImageRule_HasImage object; types without
            // one resolve to no icon.
            Resource image = graph.getPossibleObject(type, VP.ConstantImageRule_HasImage);
            if (image == null)
                return null;
            return new GraphImageDescriptor(graph, image);
        }
    }
}
