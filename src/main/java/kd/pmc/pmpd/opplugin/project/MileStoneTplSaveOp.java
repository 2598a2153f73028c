/*
 * Loads the milestone template fields listed below onto the entities and registers
 * MileStoneTplSaveValidator to check them during save.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.validator.project.MileStoneTplSaveValidator;

public class MileStoneTplSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys cover task identity, plan dates, and the front and post task links with their
        // relation and delay values. Fields not listed here are not loaded onto the entities the
        // validator receives.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("milestonename");
        e.getFieldKeys().add("wbsname");
        e.getFieldKeys().add("taskname");
        e.getFieldKeys().add("planbegin");
        e.getFieldKeys().add("planfinish");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("standardtask");
        e.getFieldKeys().add("standardmile");
        e.getFieldKeys().add("fronttaskid");
        e.getFieldKeys().add("fronttasknew");
        e.getFieldKeys().add("fronttaskidnew");
        e.getFieldKeys().add("frontrelationnew");
        e.getFieldKeys().add("frontdelaynew");
        e.getFieldKeys().add("posttasknew");
        e.getFieldKeys().add("posttaskidnew");
        e.getFieldKeys().add("postrelationnew");
        e.getFieldKeys().add("postdelaynew");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs after the fields above are loaded, and any error it adds stops the
        // save for that entity.
        e.addValidator(new MileStoneTplSaveValidator());
    }
}
