/*
 * Part of the host stand-in: the runner, which plays the host's part. It reads one JSON file
 *   { "data":    { "<entity>": [ { "id": 1, "<field>": "v", "<reference>": {"id": 2},
 *                                  "<entry>": [ { "id": 11, "<field>": 3 } ] } ] },
 *     "params":  { "<app>.<param>": true, "rootorg": 100, "user": 7 },
 *     "operate": { "entity": "pmpd_project", "key": "delete", "ids": [2],
 *                  "new": [ { "<field>": "..." } ], "option": { "<variable>": "v" } } }
 * loads "data" into the store, runs the operation on the stored "ids" and the "new" rows through
 * OperationServiceHelper.executeOperate, and prints the result, its messages, the store's rows and
 * every non-empty SQL table. Texts like 2024-01-31 or 2024-01-31 08:00:00 are dates; an object
 * with an "id" is a reference; an object without one, such as {"zh_CN": "x"}, is a multilingual text.
 * A "data" key that names a table of the schema ("t_...") gives rows of that SQL table. Entry rows
 * without "seq" are numbered 1..n within their entry, as the form numbers them.
 */
package host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * main takes exactly one argument, the data file, and prints report(run(json)). run clears Store
 * and Sql first, so each call sees only its own file; it commits Sql only when the file has
 * "data". It loads each "ids" row through BusinessDataServiceHelper.loadSingle, where an unknown
 * id throws IllegalArgumentException, and appends the unsaved "new" rows after them. Whole numbers
 * become long and date-shaped texts become Date; option values are passed on as strings. A
 * reference whose id is not yet stored is filled from its own fields. In the report, a date at
 * midnight is printed as the date alone.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <data file.json>");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        OperationResult result = run(json);
        System.out.println(report(result));
    }

    /** Loads the data file's store and parameters, then runs its operation. */
    public static OperationResult run(String json) {
        JSONObject file = JSON.parseObject(json, Feature.OrderedField);
        Store.clear();
        Sql.reset();
        JSONObject params = file.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                Store.PARAMS.put(p.getKey(), value(p.getValue()));
            }
        }
        JSONObject data = file.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    if (entity.startsWith("t_")) {
                        Sql.insert(entity, ((JSONObject) row).entrySet().stream().collect(java.util.LinkedHashMap::new,
                                (m, c) -> m.put(c.getKey(), value(c.getValue())), Map::putAll));
                        continue;
                    }
                    DynamicObject obj = new DynamicObject(Store.type(entity));
                    fill(obj, (JSONObject) row);
                    Store.save(obj);
                }
            }
            Store.readEntryTable();
            Sql.commit();
        }
        JSONObject operate = file.getJSONObject("operate");
        String entity = operate.getString("entity");
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray ids = operate.getJSONArray("ids");
        if (ids != null) {
            for (Object id : ids) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
                if (row == null) {
                    throw new IllegalArgumentException("no " + entity + " with id " + id);
                }
                rows.add(row);
            }
        }
        JSONArray added = operate.getJSONArray("new");
        if (added != null) {
            for (Object row : added) {
                DynamicObject obj = new DynamicObject(Store.type(entity));
                fill(obj, (JSONObject) row);
                rows.add(obj);
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = operate.getJSONObject("option");
        if (variables != null) {
            for (Map.Entry<String, Object> v : variables.entrySet()) {
                option.setVariableValue(v.getKey(), String.valueOf(v.getValue()));
            }
        }
        return OperationServiceHelper.executeOperate(operate.getString("key"), entity,
                rows.toArray(new DynamicObject[0]), option);
    }

    /** The result, its messages, the store's rows and the non-empty SQL tables, as JSON. */
    public static String report(OperationResult result) {
        JSONObject out = new JSONObject(true);
        out.put("success", result.isSuccess());
        JSONArray messages = new JSONArray();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject m = new JSONObject(true);
            m.put("level", info.getLevel().name());
            m.put("row", info.getPkValue());
            m.put("message", info.getMessage());
            messages.add(m);
        }
        out.put("messages", messages);
        JSONObject store = new JSONObject(true);
        for (String entity : Store.entities()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : Store.storedRows(entity)) {
                rows.add(toJson(row));
            }
            store.put(entity, rows);
        }
        out.put("store", store);
        JSONObject sql = new JSONObject(true);
        for (Map.Entry<String, List<Map<String, Object>>> table : Sql.tables().entrySet()) {
            JSONArray rows = new JSONArray();
            for (Map<String, Object> row : table.getValue()) {
                JSONObject r = new JSONObject(true);
                row.forEach((k, v) -> r.put(k, v instanceof Date ? dateText((Date) v) : v));
                rows.add(r);
            }
            sql.put(table.getKey(), rows);
        }
        out.put("sql", sql);
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    DynamicObject r = rows.addNew();
                    fill(r, (JSONObject) row);
                    if (!((JSONObject) row).containsKey("seq")) {
                        r.set("seq", (long) rows.size());
                    }
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("id")) {
                JSONObject ref = (JSONObject) v;
                DynamicObject target = Store.reference(value(ref.get("id")));
                if (Store.entityOf(ref.get("id")) == null) {
                    fill(target, ref);
                }
                obj.set(e.getKey(), target);
            } else if (v instanceof JSONObject) {
                JSONObject text = (JSONObject) v;
                obj.set(e.getKey(), new OrmLocaleValue(text.isEmpty() ? null : String.valueOf(text.values().iterator().next())));
            } else {
                obj.set(e.getKey(), value(v));
            }
        }
    }

    private static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && Values.parseDate((String) v) != null) {
            return Values.parseDate((String) v);
        }
        return v;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                JSONObject ref = new JSONObject(true);
                ref.put("id", ((DynamicObject) v).getPkValue());
                v = ref;
            } else if (v instanceof OrmLocaleValue) {
                JSONObject text = new JSONObject(true);
                text.put("zh_CN", ((OrmLocaleValue) v).getLocaleValue());
                v = text;
            } else if (v instanceof Date) {
                v = dateText((Date) v);
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros();
            }
            json.put(e.getKey(), v);
        }
        return json;
    }

    private static String dateText(Date d) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }
}
