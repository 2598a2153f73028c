/*
 * Stand-in for the host platform's dynamic property: a named slot of a dynamic object type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getDisplayName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
