/*
 * Stand-in for the host platform's dynamic property: a named slot of a dynamic object type, with
 * its display name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String displayName;

    public DynamicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
