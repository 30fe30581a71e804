/*
 * Stand-in for the platform's image of an image resource: the PNG file that the resource's value
 * names, read when the descriptor is made.
 */
package org.daldaren.ui.icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;

public class GraphImageDescriptor extends ImageDescriptor {

    private final ImageData data;

    public GraphImageDescriptor(ReadGraph graph, Resource image) throws DatabaseException {
        String file = graph.getPossibleValue(image);
        if (file == null)
            throw new DatabaseException("Image resource " + image + " has no value");
        try {
            data = new ImageData(graph.resolve(file).toString());
        } catch (SWTException e) {
            throw new DatabaseException("Cannot read the image " + file + " of " + image + ": " + e.getMessage());
        }
    }

    @Override
    public ImageData getImageData(int zoom) {
        return zoom == 100 ? data : null;
    }
}
