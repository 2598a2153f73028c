/*
 * Stand-in for the host platform's bill entity type; the stand-in gives every entity this type.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
