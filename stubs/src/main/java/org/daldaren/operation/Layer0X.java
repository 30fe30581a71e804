/*
 * Stand-in for the platform's Layer0X ontology: the relation that adapts to the dependency index.
 */
package org.daldaren.operation;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public class Layer0X {

    private static final Layer0X INSTANCE = new Layer0X();

    public final Resource DependencyResources = new Resource("http://www.daldaren.org/Layer0X-1.1/DependencyResources");

    public static Layer0X getInstance(ReadGraph graph) {
        return INSTANCE;
    }
}
