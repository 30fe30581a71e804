/*
 * Stand-in for the platform's Viewpoint ontology: the relation from a type to its image.
 */
package org.daldaren.viewpoint.ontology;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public class ViewpointResource {

    private static final ViewpointResource INSTANCE = new ViewpointResource();

    public final Resource ConstantImageRule_HasImage = new Resource("http://www.daldaren.org/Viewpoint-1.2/ConstantImageRule/HasImage");

    public static ViewpointResource getInstance(ReadGraph graph) {
        return INSTANCE;
    }
}
