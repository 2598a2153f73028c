/*
 * Stand-in for the host platform's base data service object: the stand-in keeps no filter cache,
 * so clearing it has nothing to do.
 */
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entityName, Long orgId) {
    }
}
