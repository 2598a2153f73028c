/*
 * Stand-in for the host platform's property metadata: a name, and a display name equal to it
 * unless displaynames.properties gives one (the stand-in has no form metadata).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Object getDisplayName();
}
