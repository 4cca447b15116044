// The stand-in's metadata store: apps, forms, entities, scripts ... as plain objects by kind and id, filled by the runner's
// `meta` command or by the project's own deploy calls. Each kind names the class its JSON becomes.
package kd.bos.stub;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.deploy.DeployMetadata;

public class MetadataStore {
    private static final Map<String, Class<?>> KINDS = new LinkedHashMap<>();
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        KINDS.put("app", AppMetadata.class);
        KINDS.put("form", DeployMetadata.class);
        KINDS.put("script", DeployMetadata.class);
        KINDS.put("cloud", DeployMetadata.class);
        KINDS.put("botp", DeployMetadata.class);
        CONFIG.putDeserializer(LocaleString.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                String text = parser.parseObject(String.class);
                return (T) (text == null ? null : new LocaleString(text));
            }

            public int getFastMatchToken() {
                return JSONToken.LITERAL_STRING;
            }
        });
    }

    private final Map<String, Map<String, Object>> items = new LinkedHashMap<>();

    public static MetadataStore current() {
        return Host.current().metadata();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String kind, String id) {
        return id == null ? null : (T) items.getOrDefault(kind, Map.of()).get(id);
    }

    public Map<String, Object> all(String kind) {
        return items.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    public void put(String kind, String id, Object item) {
        all(kind).put(id, item);
    }

    /** What puts the items back as they are now (a transaction's rollback). */
    public Runnable snapshot() {
        return EntityStore.snapshot(items);
    }

    /** Keeps the app and writes its bos_devportal_bizapp record (the record's other fields stay). */
    public void putApp(AppMetadata app) {
        put("app", app.getId(), app);
        DynamicObject record = EntityStore.current().get("bos_devportal_bizapp", app.getId());
        record = record == null ? new DynamicObject("bos_devportal_bizapp") : record;
        record.set("id", app.getId());
        record.set("number", app.getNumber());
        record.set("name", app.getName() == null ? null : app.getName().getLocaleValue());
        record.set("bizcloud", app.getBizCloudID());
        record.set("type", app.getDevType());
        record.set("parentid", app.getParentId());
        record.set("masterid", app.getMasterId());
        record.set("inheritpath", app.getInheritPath());
        record.set("isv", app.getIsv());
        record.set("version", app.getVersion());
        EntityStore.current().save(record);
    }

    /** Stores the JSON as an item of the kind, under its "id"; returns the id. */
    String put(String kind, JSONObject json) {
        Class<?> type = KINDS.get(kind);
        if (type == null) {
            throw new IllegalArgumentException("unknown metadata kind " + kind + ", known: " + KINDS.keySet());
        }
        String id = json.getString("id");
        put(kind, id, JSON.parseObject(json.toJSONString(), type, CONFIG));
        return id;
    }

    static {
        KINDS.put("entity", EntityMetadata.class);
    }

    static {
        java.util.Map<String, Class<?>> items = new java.util.HashMap<>();
        items.put("entry", kd.bos.metadata.entity.EntryEntity.class);
        items.put("treeentry", kd.bos.metadata.entity.TreeEntryEntity.class);
        items.put("qty", kd.bos.metadata.entity.businessfield.QtyField.class);
        items.put("itemclass", kd.bos.metadata.entity.businessfield.ItemClassField.class);
        items.put("basedata", kd.bos.metadata.entity.businessfield.BasedataField.class);
        items.put("basedataprop", kd.bos.metadata.entity.businessfield.BasedataPropField.class);
        items.put("mulbasedata", kd.bos.metadata.entity.businessfield.MulBasedataField.class);
        CONFIG.putDeserializer(kd.bos.metadata.entity.EntityItem.class, kinds(items, kd.bos.metadata.entity.commonfield.Field.class));
        CONFIG.putDeserializer(kd.bos.metadata.form.FormAp.class,
                kinds(Map.of("bill", kd.bos.metadata.form.BillFormAp.class), kd.bos.metadata.form.FormAp.class));
    }

    /** Reads one of a family of classes: the JSON's "type" names it (any other type reads as the fallback). */
    private static ObjectDeserializer kinds(Map<String, Class<?>> kinds, Class<?> fallback) {
        return new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                JSONObject json = parser.parseObject();
                String name = json.getString("type");
                Class<?> kind = name == null ? fallback : kinds.getOrDefault(name, fallback);
                return (T) new com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer(CONFIG, kind)
                        .deserialze(new DefaultJSONParser(json.toJSONString(), CONFIG), kind, fieldName);
            }

            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        };
    }

    /** A JSON value read as the given type, as the stand-in reads its metadata. */
    public static <T> T parse(String json, Type type) {
        return JSON.parseObject(json, type, CONFIG);
    }
}
