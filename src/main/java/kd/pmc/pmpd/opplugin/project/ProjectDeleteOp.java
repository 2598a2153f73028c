/*
 * Delete operation for projects that extends ProjectOp, adding a delete validator and, after the
 * transaction, publishing a pmpd_project_delete event. Every other hook only delegates to
 * ProjectOp.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.pmc.pmpd.validator.project.ProjectDeleteValidator;

/**
 * 项目删除操作插件
 */
public class ProjectDeleteOp extends ProjectOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectDeleteValidator());//添加删除校验器
        // Sets the ignorerefentityids option so that references from the three listed entities are
        // ignored during the delete.
        getOption().setVariableValue("ignorerefentityids", "pmps_bismanage,pmps_clue,pmps_clueget");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        //删除项目时，触发项目删除事件订阅

        //获取对象数组
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String,List<Long>> params = new HashMap<>();
        List<Long> ids = new ArrayList<>(8);
        // Only projects whose isbdproject flag is false are reported; their primary keys are cast
        // to Long, so the key type must be Long.
        for(DynamicObject obj:dataEntities){
            boolean isbdproject = obj.getBoolean("isbdproject");
            if (!isbdproject){
                Object pkValue = obj.getPkValue();
                ids.add((Long) pkValue);
            }
        }
        // The payload is JSON of the form {"projectids":[...]} and is sent even when the list is
        // empty, e.g. when every deleted project has isbdproject set.
        params.put("projectids",ids);
        EventServiceHelper.triggerEventSubscribe("pmpd_project_delete", SerializationUtils.toJsonString(params));

    }



}
