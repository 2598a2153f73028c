/*
 * Stand-in for the host platform's conversion service: push builds one target bill from each
 * selected source bill by the rule's field mapping in convertrules.properties, and stores the
 * targets when the arguments ask for auto-save.
 */
package kd.bos.servicehelper.botp;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        Properties rules = new Properties();
        // Rules come from convertrules.properties, read on each push, not from the platform's
        // conversion rule metadata: "<rule>.head" lists header fields, and "<rule>.entry.<target
        // entry>" holds "<source entry>:<fields>".
        try (Reader in = new InputStreamReader(
                ConvertServiceHelper.class.getResourceAsStream("/convertrules.properties"), StandardCharsets.UTF_8)) {
            rules.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("convertrules.properties", e);
        }
        String prefix = args.getRuleId() + ".";
        String head = rules.getProperty(prefix + "head");
        if (head == null) {
            throw new IllegalArgumentException("no conversion rule " + args.getRuleId());
        }
        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport("no " + args.getSourceEntityNumber() + " " + pk));
                continue;
            }
            DynamicObject target = new DynamicObject(Store.type(args.getTargetEntityNumber()));
            copy(source, target, head);
            for (String key : rules.stringPropertyNames()) {
                if (key.startsWith(prefix + "entry.")) {
                    String[] entry = rules.getProperty(key).split(":", 2);
                    // Adding 6 skips "entry.", so the key "r1.entry.items" of rule r1 names the
                    // target entry "items".
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(key.substring(prefix.length() + 6));
                    for (DynamicObject sourceRow : source.getDynamicObjectCollection(entry[0].trim())) {
                        copy(sourceRow, rows.addNew(), entry[1]);
                    }
                }
            }
            if (args.isAutoSave()) {
                Store.save(target);
            }
            result.getTargets().add(target);
            result.getBillReports().add(new SourceBillReport(""));
        }
        return result;
    }

    /** Copies each "target=source" field (or a field of the same name on both). */
    private static void copy(DynamicObject from, DynamicObject to, String fields) {
        for (String field : fields.split(",")) {
            String[] pair = field.split("=");
            to.set(pair[0].trim(), from.get(pair[pair.length - 1].trim()));
        }
    }
}
