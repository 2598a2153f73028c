/*
 * Stand-in for the manufacturing application's system parameter helper: the parameters come from
 * the runner's parameters ("mpdm.<param>").
 */
package kd.bd.mpdm.common.manusys;

import host.Store;
import host.Values;

public class ManuSysParamUtils {

    /** Whether the WBS must be entered on tasks: runner parameter "mpdm.wtomustinput". */
    public static boolean isWtoMustInputEnabled() {
        return Values.toBoolean(Store.PARAMS.get("mpdm.wtomustinput"));
    }
}
