/*
 * Stand-in for the host platform's base data service: the filter for the base data an org may
 * use. In the stand-in an org uses the rows it created (their "createorg").
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
