/*
 * Stand-in for the host platform's metadata service: the entity's type as learned from its rows.
 */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Store.type(entityName);
    }
}
