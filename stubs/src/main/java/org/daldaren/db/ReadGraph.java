/*
 * Stand-in for the platform's graph database: a small in-memory graph loaded from a plain text
 * file. Resources are named by URI; the file gives the project, the models, resource names,
 * literal values, statements (subject, relation, object) and related literal values. One
 * directive a line, '#' starts a comment:
 *
 *   project   URI                        the project resource
 *   model     URI                        types URI as a model
 *   name      URI TEXT                   the name of URI, found by the dependency index
 *   value     URI TEXT                   the literal value of URI (an image: a PNG file, relative to the file)
 *   statement SUBJECT RELATION OBJECT    a statement
 *   property  SUBJECT RELATION TEXT      a literal value related to SUBJECT by RELATION
 */
package org.daldaren.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daldaren.db.common.request.UniqueRead;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.genericrelation.IndexQueries;
import org.daldaren.operation.Layer0X;
import org.daldaren.scl.runtime.function.Function;

public class ReadGraph {

    private final Path folder;
    private final Set<Resource> resources = new HashSet<>();
    private final Set<Resource> models = new HashSet<>();
    private final Map<Resource, String> names = new HashMap<>();
    private final Map<Resource, String> values = new HashMap<>();
    private final Map<List<Resource>, Resource> objects = new HashMap<>();
    private final Map<List<Resource>, String> relatedValues = new HashMap<>();
    private Resource project;

    /** An empty graph, whose files are relative to the given folder. */
    public ReadGraph(Path folder) {
        this.folder = folder;
    }

    public static ReadGraph load(Path file) throws IOException {
        ReadGraph graph = new ReadGraph(file.toAbsolutePath().getParent());
        List<String> lines = Files.readAllLines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\s+", 4);
            String directive = f[0];
            int arity = switch (directive) {
                case "project", "model" -> 2;
                case "name", "value" -> 3;
                case "statement", "property" -> 4;
                default -> throw new IOException(file + ":" + (i + 1) + ": unknown directive " + directive);
            };
            if (f.length < arity)
                throw new IOException(file + ":" + (i + 1) + ": " + directive + " needs " + (arity - 1) + " fields");
            if (arity == 3)
                f = line.split("\\s+", 3);
            Resource subject = graph.resource(f[1]);
            switch (directive) {
                case "project" -> graph.project = subject;
                case "model" -> graph.models.add(subject);
                case "name" -> graph.names.put(subject, f[2]);
                case "value" -> graph.values.put(subject, f[2]);
                case "statement" -> graph.objects.put(List.of(subject, graph.resource(f[2])), graph.resource(f[3]));
                default -> graph.relatedValues.put(List.of(subject, graph.resource(f[2])), f[3]);
            }
        }
        return graph;
    }

    private Resource resource(String uri) {
        Resource resource = new Resource(uri);
        resources.add(resource);
        return resource;
    }

    public Resource getProject() {
        return project;
    }

    public boolean isModel(Resource resource) {
        return models.contains(resource);
    }

    public Resource getPossibleResource(String uri) {
        Resource resource = new Resource(uri);
        return resources.contains(resource) ? resource : null;
    }

    public Resource getPossibleObject(Resource subject, Resource relation) {
        return objects.get(List.of(subject, relation));
    }

    public String getPossibleRelatedValue(Resource subject, Resource relation) {
        return relatedValues.get(List.of(subject, relation));
    }

    public String getPossibleValue(Resource resource) {
        return values.get(resource);
    }

    /** @return the file a literal value names, relative to the folder of the graph file */
    public Path resolve(String path) {
        return folder.resolve(path);
    }

    /** @return the resources below root whose name is the given one, in URI order */
    public List<Resource> findByName(Resource root, String name) {
        List<Resource> result = new ArrayList<>();
        String prefix = root.getURI() + "/";
        for (Map.Entry<Resource, String> entry : names.entrySet()) {
            if (entry.getValue().equals(name) && entry.getKey().getURI().startsWith(prefix))
                result.add(entry.getKey());
        }
        result.sort((a, b) -> a.getURI().compareTo(b.getURI()));
        return result;
    }

    public <T> T syncRequest(UniqueRead<T> request) throws DatabaseException {
        return request.perform(this);
    }

    public <T> T adapt(Resource resource, Class<T> clazz) throws DatabaseException {
        if (clazz == Function.class && resource.equals(Layer0X.getInstance(this).DependencyResources)) {
            Function index = (graph, root, query) -> IndexQueries.search((ReadGraph) graph, (Resource) root, (String) query);
            return clazz.cast(index);
        }
        throw new DatabaseException(resource + " cannot be adapted to " + clazz.getName());
    }
}
