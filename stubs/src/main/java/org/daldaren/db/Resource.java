/*
 * Stand-in for the platform's database resource: a resource is named by its URI.
 */
package org.daldaren.db;

public final class Resource {

    private final String uri;

    public Resource(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Resource && ((Resource) obj).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
