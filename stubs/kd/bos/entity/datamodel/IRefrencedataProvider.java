/*
 * Stand-in for the host platform's reference data provider, called to fill the references of
 * loaded data entities.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntitys, IDataEntityType dType);
}
