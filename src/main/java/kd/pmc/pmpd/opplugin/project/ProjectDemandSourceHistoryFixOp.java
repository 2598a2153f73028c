/*
 * Backfills a project's demand-source entries from the sale contracts and sale orders referenced
 * on its entryentity rows. After the operation transaction ends, fixDemandSourceEntry repairs each
 * project that has an id. It indexes existing entries by source bill id per type, collects rows
 * whose contract or order is not yet indexed, appends new type A (contract) and type B (order)
 * entries, and renumbers seq. All entities are then saved in one call, and the appended entries
 * are persisted only by that save.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 补偿数据到需求来源分录信息
 */
public class ProjectDemandSourceHistoryFixOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Loads the header fields, the entry fields used for the comparison and the seq of the
        // demand-source entries, so those entries can be read, extended and renumbered.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("isbusiproj");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("frombusiproj");
        e.getFieldKeys().add("demandsourcetype");
        e.getFieldKeys().add("demandsourcebillid");
        e.getFieldKeys().add("demandbillno");
        e.getFieldKeys().add("demandbillname");
        e.getFieldKeys().add("demandsourceentry.seq");
        e.getFieldKeys().add("saleconstract");
        e.getFieldKeys().add("saleconstractno");
        e.getFieldKeys().add("saleconstractname");
        e.getFieldKeys().add("saleorder");
        e.getFieldKeys().add("saleorderno");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject project : entities) {
            Long projectId = project.getLong("id");
            // Projects without an id are left unchanged but are still passed to the save below.
            if (projectId !=null){
                fixDemandSourceEntry(project);
            }
        }
        SaveServiceHelper.save(entities);
    }

    private void fixDemandSourceEntry(DynamicObject project) {
        DynamicObjectCollection demandSourceEntrys = project.getDynamicObjectCollection("demandsourceentry");

        Set<Long> existingContractIds = new HashSet<>();
        Set<Long> existingOrderIds = new HashSet<>();
        // Existing ids are collected before any entry is appended; collectMissingEntries adds each
        // missing id once it is listed, so a bill referenced by several rows is appended once.
        collectExistingDemandSourceIds(demandSourceEntrys, existingContractIds, existingOrderIds);

        List<DynamicObject> missingContracts = new ArrayList<>();
        List<DynamicObject> missingOrders = new ArrayList<>();
        collectMissingEntries(project, existingContractIds, existingOrderIds, missingContracts, missingOrders);

        appendMissingContracts(demandSourceEntrys, missingContracts);
        appendMissingOrders(demandSourceEntrys, missingOrders);
        reorderDemandSourceSeq(demandSourceEntrys);
    }

    private void collectExistingDemandSourceIds(DynamicObjectCollection demandSourceEntrys,
                                                Set<Long> contractIds,
                                                Set<Long> orderIds) {
        for (DynamicObject entry : demandSourceEntrys) {
            String type = entry.getString("demandsourcetype");
            Long billId = entry.getLong("demandsourcebillid");
            // Type A entries hold sale contracts and type B entries hold sale orders; entries of
            // any other type are ignored for the comparison.
            if ("A".equals(type)) {
                contractIds.add(billId);
            } else if ("B".equals(type)) {
                orderIds.add(billId);
            }
        }
    }

    private void collectMissingEntries(DynamicObject project,
                                       Set<Long> existingContractIds,
                                       Set<Long> existingOrderIds,
                                       List<DynamicObject> missingContracts,
                                       List<DynamicObject> missingOrders) {
        DynamicObjectCollection entrys = project.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            Long contractId = entry.getLong("saleconstract");
            // A null or zero id means no reference. One row can add both a contract and an order
            // entry, e.g. a row with contract 5 and order 7 where only contract 5 is already
            // present adds one order entry.
            if (contractId !=null && contractId!=0 && !existingContractIds.contains(contractId)) {
                missingContracts.add(entry);
                existingContractIds.add(contractId);
            }
            Long orderId = entry.getLong("saleorder");
            if (orderId !=null && orderId!=0 && !existingOrderIds.contains(orderId)) {
                missingOrders.add(entry);
                existingOrderIds.add(orderId);
            }
        }
    }

    /**
     * Contract entries copy the bill number and name; order entries below copy only the number.
     */
    private void appendMissingContracts(DynamicObjectCollection demandSourceEntrys,
                                        List<DynamicObject> missingContracts) {
        for (DynamicObject contract : missingContracts) {
            DynamicObject newEntry = demandSourceEntrys.addNew();
            newEntry.set("demandsourcetype", "A");
            newEntry.set("demandsourcebillid", contract.getLong("saleconstract"));
            newEntry.set("demandbillno", contract.getString("saleconstractno"));
            newEntry.set("demandbillname", contract.getString("saleconstractname"));
        }
    }

    private void appendMissingOrders(DynamicObjectCollection demandSourceEntrys,
                                     List<DynamicObject> missingOrders) {
        for (DynamicObject order : missingOrders) {
            DynamicObject newEntry = demandSourceEntrys.addNew();
            newEntry.set("demandsourcetype", "B");
            newEntry.set("demandsourcebillid", order.getLong("saleorder"));
            newEntry.set("demandbillno", order.getString("saleorderno"));
        }
    }

    /**
     * Renumbers from 1 in collection order: existing entries keep their relative order, then come
     * contracts, then orders, e.g. two existing entries plus one contract and one order get seq 1
     * to 4.
     */
    private void reorderDemandSourceSeq(DynamicObjectCollection demandSourceEntrys) {
        int seq = 1;
        for (DynamicObject entry : demandSourceEntrys) {
            entry.set("seq", seq++);
        }
    }
}
