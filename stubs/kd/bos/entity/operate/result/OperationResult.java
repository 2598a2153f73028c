/*
 * Stand-in for the host platform's operation result: the success flag and every message.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private boolean success = true;
    private final List<OperateErrorInfo> allErrorOrValidateInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The operation's messages, joined. */
    public String getMessage() {
        return allErrorOrValidateInfo.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorOrValidateInfo.add(info);
        if (info.getLevel() == ErrorLevel.Error) {
            success = false;
        }
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    private Object sponsor;

    public void setSponsor(Object sponsor) {
        this.sponsor = sponsor;
    }
}
