/*
 * Stand-in for the host platform's operation message: level, row and text.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final ErrorLevel level;
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(ErrorLevel level, Object pkValue, String message) {
        this.level = level;
        this.pkValue = pkValue;
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + (pkValue == null ? "" : " [" + pkValue + "]") + ": " + message;
    }
}
