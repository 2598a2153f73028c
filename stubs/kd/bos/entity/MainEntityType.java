/*
 * Stand-in for the host platform's main entity type: the type of an entity's header rows.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's entries by key, as learned from its rows. */
    public Map<String, DynamicObjectType> getAllEntities() {
        return entryTypes();
    }
}
