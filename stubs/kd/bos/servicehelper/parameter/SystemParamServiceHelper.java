/*
 * Stand-in for the host platform's system parameter service: an application parameter is the
 * runner's parameter "<app number>.<param>", the app number read from the stored
 * bos_devportal_bizapp row whose id the AppParam names (the same value for every org).
 */
package kd.bos.servicehelper.parameter;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        DynamicObject app = Store.get(appParam.getAppId());
        return app == null ? null : Store.PARAMS.get(app.getString("number") + "." + name);
    }
}
