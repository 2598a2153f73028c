/*
 * Checks WBS records before save or submit, adding an error message per broken rule, so one record
 * can collect several. A first pass gathers the linked project ids and the keys of records whose
 * costobj flag is off. Two batch queries then find tasks tied to those records and projects with a
 * blocking flag. A second pass checks each record for a duplicate number in bd_wbs, an invoiced
 * ancestor or descendant when isinvoice is set, linked tasks when costobj is off, and a flagged
 * project. The hierarchy checks query pmts_wbs once per visited node.
 */
package kd.pmc.pmts.validator.wbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WbsSaveAndSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A set, so several records of one project add its id once.
        final Set<Long> projectIds = new HashSet<>(4);
        final List<Long> costobjFalseIds = new ArrayList<>();
        for (final ExtendedDataEntity dataEntity : this.getDataEntities()) {
            final DynamicObject project = dataEntity.getDataEntity().getDynamicObject("projectnum");
            if (project != null) {
                projectIds.add(project.getLong("id"));
            }
            if (!dataEntity.getDataEntity().getBoolean("costobj")) {
                // The cast assumes the primary key is a Long.
                costobjFalseIds.add((Long)dataEntity.getDataEntity().getPkValue());
            }
        }
        // Stays empty when no record has costobj off, which skips the task query; the contains
        // check in the second pass then finds nothing.
        Set<Long> wbsIdsWithTask = Collections.emptySet();
        if (!costobjFalseIds.isEmpty()) {
            final QFilter filter = new QFilter("wbs", "in", costobjFalseIds);
            // Only tasks whose WBS still has costobj on in the queried data match, so a hit means
            // the record is turning the flag off while tasks point at it.
            filter.and("wbs.costobj", "=", true);
            final DynamicObjectCollection taskList = QueryServiceHelper.query("pmts_task", "wbs.id", new QFilter[] { filter });
            wbsIdsWithTask = new HashSet<>(taskList.size());
            for (final DynamicObject task : taskList) {
                wbsIdsWithTask.add(task.getLong("wbs.id"));
            }
        }
        final QFilter filter = new QFilter("id", "in", projectIds);
        // A project is flagged when any one of costobj, isplan or isinvoice is true, and this OR
        // group is ANDed with the id filter.
        filter.and(new QFilter("costobj", "=", true).or(new QFilter("isplan", "=", true)).or(new QFilter("isinvoice", "=", true)));
        final Set<Long> failProjectIds = new HashSet<>(4);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmpd_project", "id", filter.toArray(),
            null)) {
            for (final Row row : dataSet) {
                failProjectIds.add(row.getLong("id"));
            }
        }
        for (final ExtendedDataEntity dataEntity : this.getDataEntities()) {
            final DynamicObject wbsDyn = dataEntity.getDataEntity();
            final String number = wbsDyn.getString("number");
            // Excluding the record's own key stops an existing WBS from matching its own number
            // when saved again.
            final QFilter qFilter = new QFilter("id", "!=", wbsDyn.getPkValue());
            qFilter.and(new QFilter("number", "=", number));
            // One exists query runs for each record in the batch.
            if (QueryServiceHelper.exists("bd_wbs", new QFilter[] { qFilter })) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u7f16\u7801\u201c%s\u201d\u4e0e\u57fa\u7840\u670d\u52a1\u7684WBS\u91cd\u590d\u3002",
                    "WbsSaveAndSubmitValidator_0", "mmc-fmm-opplugin", new Object[] { number }));
            }
            if (wbsDyn.getBoolean("isinvoice")) {
                final long parentId = wbsDyn.getLong("parent.id");
                // A parent id of 0 means no parent, so the upward walk is skipped.
                if (parentId != 0L) {
                    if (this.queryParent(parentId)) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u4e0a\u7ea7\u5df2\u5f00\u7968\uff0c\u5f53\u524dWBS\u4e0d\u53ef\u5f00\u7968\u3002", "WbsSaveAndSubmitValidator_1",
                                "mmc-fmm-opplugin", new Object[] { number }));
                    }
                }
                // The descendant search starts with the flag false.
                if (this.queryChild((Long)wbsDyn.getPkValue(), false)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("\u5b50\u7ea7\u5df2\u5f00\u7968\uff0c\u5f53\u524dWBS\u4e0d\u53ef\u5f00\u7968\u3002", "WbsSaveAndSubmitValidator_2",
                            "mmc-fmm-opplugin", new Object[] { number }));
                }
            }
            if (!wbsDyn.getBoolean("costobj")) {
                if (wbsIdsWithTask.contains(wbsDyn.getPkValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5WBS\u4e0b\u9762\u5df2\u7ecf\u5173\u8054\u4e86\u4efb\u52a1\uff0c\u4e0d\u80fd\u628a\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u66f4\u6539\u6210\u201c\u5426\u201d\u3002",
                        "WbsSaveAndSubmitValidator_3", "mmc-fmm-opplugin"));
                }
            }
            final DynamicObject projectNum = wbsDyn.getDynamicObject("projectnum");
            if (projectNum != null && failProjectIds.contains(projectNum.getLong("id"))) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("\u5173\u8054\u7684\u9879\u76ee\u8ba1\u5212\u6210\u672c\u5bf9\u8c61\u3001\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u3001\u5f00\u7968\u5bf9\u8c61\u4efb\u4e00\u53c2\u6570\u6253\u5f00\u65f6\uff0c\u4e0d\u652f\u6301\u521b\u5efaWBS\u3002",
                        "WbsSaveAndSubmitValidator_4", "mmc-fmm-opplugin"));
            }
        }
    }

    /**
     * Walks up one level per query and returns true at the first ancestor with isinvoice set. It
     * returns false when it reaches a row whose parent is 0 or finds no row. For example, if
     * parent A is not invoiced but A's parent B is, the result is true after two queries.
     */
    private boolean queryParent(final Long parentId) {
        final QFilter preFilter = new QFilter("id", "=", parentId);
        final DynamicObject parent = QueryServiceHelper.queryOne("pmts_wbs", "isinvoice, parent", new QFilter[] { preFilter });
        if (parent == null) {
            return false;
        }
        if (parent.getBoolean("isinvoice")) {
            return true;
        }
        if (parent.getLong("parent") == 0L) {
            return false;
        }
        return this.queryParent(parent.getLong("parent"));
    }

    /**
     * Searches descendants depth first; isInvoice carries the result found so far and is returned
     * unchanged for id 0. Within one level, the first child with isinvoice set ends the loop.
     */
    private boolean queryChild(final Long id, boolean isInvoice) {
        if (id == 0L) {
            return isInvoice;
        }
        final QFilter preFilter = new QFilter("parent", "=", id);
        final DynamicObjectCollection children = QueryServiceHelper.query("pmts_wbs", "isinvoice, id", new QFilter[] { preFilter });
        for (final DynamicObject child : children) {
            if (child.getBoolean("isinvoice")) {
                isInvoice = true;
                break;
            }
            // Passing the current flag down means a true from an earlier subtree survives, because
            // a call only ever sets it to true.
            isInvoice = this.queryChild(child.getLong("id"), isInvoice);
        }
        return isInvoice;
    }
}
