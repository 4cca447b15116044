// Stand-in for the platform's EntityMetadata: an entity's design metadata, its items in one list (each naming its
// parent), and the errors a build of it found.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.exception.ErrorInfo;

public class EntityMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();
    private final List<ErrorInfo> buildErrors = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }

    /** The stand-in's items carry their ids and parent ids as given: nothing to index. */
    public void createIndex() {
    }

    public List<ErrorInfo> getBuildErrors() {
        return buildErrors;
    }
}
