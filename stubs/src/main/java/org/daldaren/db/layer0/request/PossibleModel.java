/*
 * Stand-in for the platform's model lookup: the nearest resource up the URI path of the given
 * one, itself included, that the graph types as a model, or null.
 */
package org.daldaren.db.layer0.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.common.request.UnaryRead;

public class PossibleModel extends UnaryRead<Resource, Resource> {

    public PossibleModel(Resource resource) {
        super(resource);
    }

    @Override
    public Resource perform(ReadGraph graph) {
        String uri = parameter.getURI();
        while (true) {
            Resource resource = new Resource(uri);
            if (graph.isModel(resource))
                return resource;
            int slash = uri.lastIndexOf('/');
            if (slash <= 0 || uri.charAt(slash - 1) == '/')
                return null;
            uri = uri.substring(0, slash);
        }
    }
}
