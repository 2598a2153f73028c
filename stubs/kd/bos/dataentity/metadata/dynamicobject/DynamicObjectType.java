/*
 * Stand-in for the host platform's dynamic object type. It is named after its entity (or entry)
 * and learns its properties from the values set on its objects; there are no metadata files.
 * Property 0 is the primary key "id". A property's display name is its key, or the one that
 * displaynames.properties gives "<entity>.<property>".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private static final Properties DISPLAY_NAMES = new Properties();

    static {
        try (Reader in = new InputStreamReader(
                DynamicObjectType.class.getResourceAsStream("/displaynames.properties"), StandardCharsets.UTF_8)) {
            DISPLAY_NAMES.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("displaynames.properties", e);
        }
    }

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        registerProperty("id");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds the property if the type does not know it yet. */
    public IDataEntityProperty registerProperty(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        if (p == null) {
            p = new DynamicProperty(propertyName, DISPLAY_NAMES.getProperty(name + "." + propertyName, propertyName));
            properties.add(p);
        }
        return p;
    }

    /** The type of the rows of entry {@code key} of this type. */
    public synchronized DynamicObjectType getEntryType(String key) {
        return entryTypes.computeIfAbsent(key, DynamicObjectType::new);
    }

    public String getDBRouteKey() {
        return "pmc";
    }

    public kd.bos.dataentity.entity.DynamicObject createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    /** The entry types this type has learned, by entry key (the stand-in's own use). */
    public synchronized Map<String, DynamicObjectType> entryTypes() {
        return new HashMap<>(entryTypes);
    }
}
