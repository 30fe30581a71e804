/*
 * Stand-in for the platform's index queries: a term is a field and a quoted value, in which
 * quotes and backslashes are escaped with a backslash.
 */
package org.daldaren.db.layer0.genericrelation;

import java.util.List;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public final class IndexQueries {

    private IndexQueries() {
    }

    public static String quoteTerm(String field, String value) {
        return field + ":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** @return the resources below root that match a Name term */
    public static List<Resource> search(ReadGraph graph, Resource root, String term) {
        int colon = term.indexOf(':');
        if (colon < 0 || !term.substring(0, colon).equals("Name") || !term.endsWith("\"")
                || term.length() < colon + 3 || term.charAt(colon + 1) != '"')
            return List.of();
        StringBuilder name = new StringBuilder();
        for (int i = colon + 2; i < term.length() - 1; i++) {
            char c = term.charAt(i);
            if (c == '\\' && i + 1 < term.length() - 1)
                c = term.charAt(++i);
            name.append(c);
        }
        return graph.findByName(root, name.toString());
    }
}
