package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/** Runs a job through the runner on a data file given as text (single quotes allowed). */
public abstract class JobTest {

    protected OperationResult result;

    protected OperationResult run(String json) {
        result = Runner.run(json.replace('\'', '"'));
        return result;
    }

    /** The stored row or entry row with this id, or null. */
    protected static DynamicObject stored(long id) {
        return Store.get(id);
    }

    protected static java.util.List<DynamicObject> rows(String entity) {
        return Store.rows(entity);
    }

    /** All messages of the last run, one a line. */
    protected String messages() {
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info).append('\n');
        }
        return sb.toString();
    }
}
