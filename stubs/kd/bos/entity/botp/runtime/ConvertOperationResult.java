/*
 * Stand-in for the host platform's conversion result: the target bills built by the push, one
 * report per source bill.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        for (SourceBillReport report : billReports) {
            if (!report.getFailMessage().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This stub always returns an empty message, while the platform's conversion result returns
     * the conversion's message text.
     */
    public String getMessage() {
        return "";
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
