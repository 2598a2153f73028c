/*
 * Stand-in for the host platform's operation service: the operation runner. It reads the
 * plug-in bindings of "<entity>.<operation key>" (plugins.properties), creates the plug-ins and
 * validators, and calls onPreparePropertys, onAddValidators, the validators (bound and added, in
 * the order of the bindings, a plug-in's added ones at its place),
 * beforeExecuteOperationTransaction (a set cancel stops the operation with its message),
 * beginOperationTransaction, the key's standard effect, endOperationTransaction and
 * afterExecuteOperationTransaction. An entity with an error message drops out; a warning does not
 * stop it. An exception fails the operation and undoes its store and SQL writes.
 */
package kd.bos.servicehelper.operation;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import host.Sql;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static Properties bindings;
    /**
     * Counts nested executeOperate calls; the finally block commits SQL only when the outermost
     * call ends, while each call's own snapshot and savepoint let a failing inner operation undo
     * only its own writes.
     */
    private static int depth;

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        return executeOperate(operationKey, entityNumber,
                BusinessDataServiceHelper.load(ids, Store.type(entityNumber)), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = (MainEntityType) Store.type(entityNumber);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<Object> line = new ArrayList<>();
        for (String className : bound(entityNumber + "." + operationKey)) {
            Object bound = create(className);
            line.add(bound);
            if (!(bound instanceof AbstractValidator)) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) bound;
                plugin.initialize(type, option, result);
                plugins.add(plugin);
            }
        }
        Object snapshot = Store.snapshot();
        java.sql.Savepoint savepoint = Sql.savepoint();
        depth++;
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            add.setDataEntities(dataEntities);
            for (Object bound : line) {
                // the validators a plug-in adds run at its place in the line
                if (bound instanceof AbstractValidator) {
                    add.addValidator((AbstractValidator) bound);
                } else {
                    ((AbstractOperationServicePlugIn) bound).onAddValidators(add);
                }
            }
            List<DynamicObject> active = new ArrayList<>(Arrays.asList(dataEntities));
            for (AbstractValidator validator : add.getValidators()) {
                // Each validator sees only the entities still active after the earlier validators,
                // indexed from 0 in that shorter list; with three entities, if the first validator
                // fails the middle one, the next sees two, at indexes 0 and 1.
                active = validate(validator, operationKey, entityNumber, option, active, result);
            }
            if (active.isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, active.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.cancel) {
                    result.addErrorInfo(new OperateErrorInfo(ErrorLevel.Error, null, before.getCancelMessage()));
                    return result;
                }
            }
            DynamicObject[] entities = before.getDataEntities();
            if ("save".equals(operationKey) || "submit".equals(operationKey)) {
                // new bills get their primary key before the transaction, as on the platform
                for (DynamicObject entity : entities) {
                    if (host.Values.isEmptyId(entity.getPkValue())) {
                        entity.set("id", Store.genId());
                    }
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, entities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            entities = begin.getDataEntities();
            standardEffect(operationKey, entities);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, entities);
            plugins.forEach(p -> p.endOperationTransaction(end));
            entities = end.getDataEntities();
            AfterOperationArgs after = new AfterOperationArgs(operationKey, entities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            for (DynamicObject entity : entities) {
                result.getSuccessPkIds().add(entity.getPkValue());
            }
        } catch (RuntimeException ex) {
            // The store and the SQL connection go back to how they were before this call, and the
            // exception becomes an error in the result instead of being thrown to the caller.
            Store.restore(snapshot);
            Sql.rollback(savepoint);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            result.addErrorInfo(new OperateErrorInfo(ErrorLevel.Error, null, message));
            ex.printStackTrace();
        } finally {
            if (--depth == 0) {
                Sql.commit();
            }
        }
        return result;
    }

    private static List<DynamicObject> validate(AbstractValidator validator, String operationKey, String entityNumber,
            OperateOption option, List<DynamicObject> active, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[active.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(active.get(i), i);
        }
        validator.setDataEntities(extended);
        validator.setOperateKey(operationKey);
        validator.setOperationName(operationKey);
        validator.setEntityKey(entityNumber);
        validator.setOption(option);
        validator.validate();
        validator.getMessages().forEach(result::addErrorInfo);
        // Identity, not equals, decides which entities failed, so two equal-looking objects are
        // kept apart.
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ExtendedDataEntity e : validator.getErrorEntities()) {
            if (e != null) {
                failed.add(e.getDataEntity());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject entity : active) {
            if (!failed.contains(entity)) {
                passed.add(entity);
            }
        }
        return passed;
    }

    /** save (and pmts_task's subsection) stores the rows; submit, audit, unsubmit and unaudit set the bill status and store; delete removes. */
    private static void standardEffect(String operationKey, DynamicObject[] entities) {
        String status = null;
        switch (operationKey) {
            case "save":
            case "subsection":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject entity : entities) {
                    Store.delete(entity.getDataEntityType().getName(), entity.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject entity : entities) {
            if (status != null) {
                // status is written only when the entity has a status property and no billstatus;
                // in every other case billstatus is set.
                boolean hasStatus = !entity.containsProperty("billstatus") && entity.containsProperty("status");
                entity.set(hasStatus ? "status" : "billstatus", status);
            }
            Store.save(entity);
        }
    }

    private static synchronized List<String> bound(String key) {
        // The bindings are read once and kept for all later calls.
        if (bindings == null) {
            bindings = new Properties();
            try (Reader in = new InputStreamReader(
                    OperationServiceHelper.class.getResourceAsStream("/plugins.properties"), StandardCharsets.UTF_8)) {
                bindings.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("plugins.properties", e);
            }
        }
        List<String> classes = new ArrayList<>();
        for (String name : bindings.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                classes.add(name.trim());
            }
        }
        return classes;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bound class " + className, e);
        }
    }
}
