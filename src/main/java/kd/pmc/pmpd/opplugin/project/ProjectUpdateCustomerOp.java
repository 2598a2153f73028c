/*
 * After the operation transaction, this sets each project's customer from the customers on its
 * demand-source entries, then saves all entities again. The entry rows, their customer and the
 * project customer are requested in onPreparePropertys so they are loaded for this step.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * project update customer
 *
 */
public class ProjectUpdateCustomerOp extends ProjectOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("demandsourceentry");
        e.getFieldKeys().add("demandcustomer");
        e.getFieldKeys().add("customer");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            updateCustomerFromDemandSource(entity);
        }
        // The save covers every entity, including those whose customer was left unchanged.
        SaveServiceHelper.save(entities);
    }

    private void updateCustomerFromDemandSource(DynamicObject entity) {
        Set<DynamicObject> customerSet = collectDemandCustomers(entity);
        // Example: entries with customers C, C and an empty one give the set {C}, so the customer
        // becomes C. Customers C and D give two, so the customer is cleared. No customer on any
        // entry leaves the existing value in place.
        if (customerSet.size() == 1) {
            List<DynamicObject> list = new ArrayList<>(customerSet);
            entity.set("customer", list.get(0));
        } else if (customerSet.size() > 1) {
            entity.set("customer", null);
        }
    }

    private Set<DynamicObject> collectDemandCustomers(DynamicObject entity) {
        Set<DynamicObject> customerSet = new HashSet<>(16);
        DynamicObjectCollection demandEntries = entity.getDynamicObjectCollection("demandsourceentry");
        for (DynamicObject demandEntry : demandEntries) {
            DynamicObject demandCustomer = demandEntry.getDynamicObject("demandcustomer");
            // Entries without a customer are skipped, so they neither count as a distinct customer
            // nor clear the field.
            if (null != demandCustomer) {
                customerSet.add(demandCustomer);
            }
        }
        return customerSet;
    }

}
