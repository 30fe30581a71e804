package org.daldaren.event;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the plug-in {@code org.daldaren.event}, holding the icons of the Events view.
 * The icons are read from the plug-in's own {@code icons/} folder through its class loader, so
 * they load inside the workbench and on a plain class path alike.
 */
public class Activator extends AbstractUIPlugin {

    public static final ImageDescriptor DIAMOND_ICON = icon("diamond.png");
    public static final ImageDescriptor DIAMOND2_ICON = icon("diamond2.png");
    public static final ImageDescriptor HIDE_ICON = icon("hide.png");
    public static final ImageDescriptor UNHIDE_ICON = icon("unhide.png");
    public static final ImageDescriptor MARK_MILESTONE_ICON = icon("mark_milestone.png");
    public static final ImageDescriptor UNMARK_MILESTONE_ICON = icon("unmark_milestone.png");
    public static final ImageDescriptor SET_BASELINE_ICON = icon("set_baseline.png");
    public static final ImageDescriptor REMOVE_BASELINE_ICON = icon("remove_baseline.png");
    public static final ImageDescriptor CLIPBOARD_ICON = icon("clipboard.png");

    private static ImageDescriptor icon(String name) {
        return ImageDescriptor.createFromURL(Activator.class.getResource("/icons/" + name));
    }
}
