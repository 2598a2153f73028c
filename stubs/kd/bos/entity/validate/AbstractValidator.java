/*
 * Stand-in for the host platform's validator base: the operation runner hands it the data
 * entities, the operation key and the option, then collects its messages.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operationName;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final List<ExtendedDataEntity> errorEntities = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    /** The data entities that got an error message; they drop out of the operation. */
    public List<ExtendedDataEntity> getErrorEntities() {
        return errorEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (level == ErrorLevel.Error) {
            errorEntities.add(dataEntity);
        }
        messages.add(new OperateErrorInfo(level, dataEntity == null ? null : dataEntity.getBillPkId(), message));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** The fields the validator needs loaded; the stand-in loads whole rows anyway. */
    public java.util.Set<String> preparePropertys() {
        return new java.util.HashSet<>();
    }
}
