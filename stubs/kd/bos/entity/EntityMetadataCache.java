/*
 * Stand-in for the host platform's metadata cache: the entity's type as learned from its rows.
 */
package kd.bos.entity;

import host.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Store.type(entityName);
    }
}
