/*
 * Prepares, checks and adjusts program records when they are submitted. The platform first calls
 * onPreparePropertys to load the listed header and entry fields, then onAddValidators. There the
 * loaded entities go through ProgramePreprocessor before the data and time validators are
 * registered, so the checks run on the preprocessed values. When the operation's transaction
 * begins, each entity of a submit operation is handed to
 * ProgramAutoAssignUtils.autoAssignBySubmit, which runs inside that transaction.
 */
package kd.mmc.fmm.opplugin.program;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.fmm.business.programe.ProgramAutoAssignUtils;

public class ProgrameSubmitOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only the keys added here are loaded onto the entities that the preprocessor, the
		// validators and the auto-assign step receive; any field one of them reads has to be
		// listed here, or it is not available on the entity.
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("auxpro");
		e.getFieldKeys().add("baseunit");
		e.getFieldKeys().add("expandconfig");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("proroute");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("yieldrate");
		// Process rows of the program. The validate and invalidate fields on these rows give the
		// time window that ProgrameTimeValidator checks the input and output rows against, and it
		// uses only the first row.
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("entryentity.storepoint");
		e.getFieldKeys().add("entryentity.invalidate");
		e.getFieldKeys().add("entryentity.isstage");
		e.getFieldKeys().add("entryentity.milestone");
		e.getFieldKeys().add("entryentity.probaseunit");
		e.getFieldKeys().add("entryentity.processno");
		e.getFieldKeys().add("entryentity.parentprocessno");
		e.getFieldKeys().add("entryentity.proctrlstrategy");
		e.getFieldKeys().add("entryentity.prostatge");
		e.getFieldKeys().add("entryentity.prostatgedesc");
		e.getFieldKeys().add("entryentity.prounit");
		e.getFieldKeys().add("entryentity.validate");
		e.getFieldKeys().add("entryentity.workcenter");
		// Input and output rows. ProgrameTimeValidator compares entryvaliddate and
		// entryinvaliddate with the first process row, and its error message reports the row's
		// 1-based position.
		e.getFieldKeys().add("groupentity");
		e.getFieldKeys().add("groupentity.seq");
		e.getFieldKeys().add("groupentity.entryprono");
		e.getFieldKeys().add("groupentity.assigndenominator");
		e.getFieldKeys().add("groupentity.assignnumerator");
		e.getFieldKeys().add("groupentity.assignrate");
		e.getFieldKeys().add("groupentity.bomentryid");
		e.getFieldKeys().add("groupentity.childbom");
		e.getFieldKeys().add("groupentity.entryauxproperty");
		e.getFieldKeys().add("groupentity.entrydesc");
		e.getFieldKeys().add("groupentity.entryinvaliddate");
		e.getFieldKeys().add("groupentity.entryisbackflush");
		e.getFieldKeys().add("groupentity.entryisjumplevel");
		e.getFieldKeys().add("groupentity.entryisstockalloc");
		e.getFieldKeys().add("groupentity.entryissuemode");
		e.getFieldKeys().add("groupentity.entrylocation");
		e.getFieldKeys().add("groupentity.entrymaterial");
		e.getFieldKeys().add("groupentity.entrymaterialattr");
		e.getFieldKeys().add("groupentity.entryoutlocation");
		e.getFieldKeys().add("groupentity.entryoutorg");
		e.getFieldKeys().add("groupentity.entryoutwarehouse");
		e.getFieldKeys().add("groupentity.entryowner");
		e.getFieldKeys().add("groupentity.entryownertype");
		e.getFieldKeys().add("groupentity.createtype");
		e.getFieldKeys().add("groupentity.proentryid");
		e.getFieldKeys().add("groupentity.sourceid");
		e.getFieldKeys().add("groupentity.entrysupplyorg");
		e.getFieldKeys().add("groupentity.groupid");
		e.getFieldKeys().add("groupentity.groupstatgedesc");
		e.getFieldKeys().add("groupentity.groupecnno");
		e.getFieldKeys().add("groupentity.tobeassignrate");
		e.getFieldKeys().add("groupentity.stage");
		e.getFieldKeys().add("groupentity.qtynumerator");
		e.getFieldKeys().add("groupentity.qtydenominator");
		e.getFieldKeys().add("groupentity.prodtype");
		e.getFieldKeys().add("groupentity.parentmat");
		e.getFieldKeys().add("groupentity.parentmatno");
		e.getFieldKeys().add("groupentity.prodstage");
		e.getFieldKeys().add("groupentity.investproduct");
		e.getFieldKeys().add("groupentity.fixscrap");
		e.getFieldKeys().add("groupentity.entrywarehouse");
		e.getFieldKeys().add("groupentity.entryversion");
		e.getFieldKeys().add("groupentity.entryvaliddate");
		e.getFieldKeys().add("groupentity.entryqtytype");
		e.getFieldKeys().add("groupentity.entryprorate");
		e.getFieldKeys().add("groupentity.assignentryprorate");
		e.getFieldKeys().add("groupentity.unassignentryprorate");
		e.getFieldKeys().add("stageentity.stagesourceid");
		e.getFieldKeys().add("stageentity.id");
		e.getFieldKeys().add("stageentity.batchendqty");
		e.getFieldKeys().add("stageentity.isstagefix");
		e.getFieldKeys().add("stageentity.assignstagenumerator");
		e.getFieldKeys().add("stageentity.assginstagedenominator");
		e.getFieldKeys().add("stageentity.assignedstagenumerator");
		e.getFieldKeys().add("stageentity.assginedstagedenominator");
		e.getFieldKeys().add("stageentity.stagenumerator");
		e.getFieldKeys().add("stageentity.stagedenominator");
		e.getFieldKeys().add("stageentity.assginstagefixscrap");
		e.getFieldKeys().add("stageentity.assginedstagefixscrap");
		e.getFieldKeys().add("stageentity.stagefixscrap");
		e.getFieldKeys().add("stageentity.stagescraprate");
		e.getFieldKeys().add("stageentity.stagetype");
		// Activity rows, loaded as a whole entry plus the listed child fields.
		e.getFieldKeys().add("activeentity");
		e.getFieldKeys().add("activeentity.activenum");
		e.getFieldKeys().add("activeentity.activeunit");
		e.getFieldKeys().add("activeentity.basicqty");
		e.getFieldKeys().add("activeentity.activeformula");
		e.getFieldKeys().add("activeentity.activereportformula");
		e.getFieldKeys().add("activeentity.resouce");
	}
	
	@Override 
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Only the submit key triggers auto-assignment; any other operation this plugin is bound
		// to passes through unchanged.
		String opName = e.getOperationKey();
		
		if ("submit".equals(opName)) {
			DynamicObject[] dataEntities =  e.getDataEntities();
			// Each entity is assigned on its own, in array order, and an exception from one aborts
			// the whole transaction, including entities already processed.
			for (int j = 0; j < dataEntities.length; j++) {
				DynamicObject dataEntity = dataEntities[j];
				ProgramAutoAssignUtils.autoAssignBySubmit(dataEntity);	
			}
		}
	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        
        // The preprocessor works on the same entity objects the validators later check, so it must
        // run before they are added. The null test skips it when the operation carries no
        // entities, while the validators are still registered.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null) {
            new ProgramePreprocessor(dataEntities).processing();
        }
        
        // Validators are added in this order: data checks first, then the validity-date check.
        e.addValidator(new ProgrameDataValidator());
        // 生失效时间校验
        e.addValidator(new ProgrameTimeValidator());
    }
	
}
