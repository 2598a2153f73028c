/*
 * Stand-in for the host platform's add-validators event.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    private kd.bos.dataentity.entity.DynamicObject[] dataEntities;

    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(kd.bos.dataentity.entity.DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
