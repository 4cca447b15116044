// Stand-in for the platform's EntityMetadataCache: builds an entity's runtime type from its design metadata in the
// stand-in's metadata store (`meta entity`). Entries become entry types; "mulbasedata" items a table of references
// (FPKID, the parent's key column, FBASEDATAID); "multilang" items the columns of the <table>_l table (FPKID, the
// parent's key column, the items' columns); a key's type is its column's in the database (BIGINT without a table). A
// platform entity that the project's SQL reads has its type from stub/tables.json (its table and columns, its
// multi-language table, its references); any other is known by its number only. An entity's permission items are the
// rows of entry "permitems" of its bos_entitymeta record.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MetadataStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        for (Object item : MetadataStore.current().all("entity").values()) {
            EntityMetadata meta = (EntityMetadata) item;
            if (number.equals(meta.getKey())) {
                MainEntityType type = "basedata".equals(meta.getType()) ? new BasedataEntityType() : new BillEntityType();
                type.setName(meta.getKey());
                type.setDisplayName(meta.getName());
                type.setDBRouteKey(meta.getDbRoute());
                fill(type, meta.getRootEntity());
                return type;
            }
        }
        JSONObject mapping = TABLES.getJSONObject(number);
        return mapping == null ? new MainEntityType(number) : mappedType(number, mapping);
    }

    private static final JSONObject TABLES = loadTables();

    private static JSONObject loadTables() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/stub/tables.json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A platform entity's type: "table" with "columns" (property -> column; "id" the key), a "locale" table (its key
     *  fpkid, the main key's column, its columns), "refs" (property -> the entity it references). */
    private static MainEntityType mappedType(String number, JSONObject mapping) {
        MainEntityType type = new MainEntityType();
        type.setName(number);
        type.setDBRouteKey("meta");
        type.setAlias(mapping.getString("table"));
        JSONObject columns = mapping.getJSONObject("columns") == null ? new JSONObject() : mapping.getJSONObject("columns");
        JSONObject refs = mapping.getJSONObject("refs") == null ? new JSONObject() : mapping.getJSONObject("refs");
        if (columns.containsKey("id")) {
            type.setPrimaryKey(property(new TextProp(), "id", columns.getString("id")));
        }
        Set<String> names = new LinkedHashSet<>(columns.keySet());
        names.addAll(refs.keySet());
        for (String name : names) {
            if (!"id".equals(name)) {
                DynamicProperty property = refs.containsKey(name) ? new BasedataProp() : new TextProp();
                if (property instanceof BasedataProp) {
                    ((BasedataProp) property).setBaseEntityId(refs.getString(name));
                }
                type.addProperty(property(property, name, columns.getString(name)));
            }
        }
        JSONObject locale = mapping.getJSONObject("locale");
        if (locale != null) {
            DynamicObjectType localeType = new DynamicObjectType("multilanguagetext");
            localeType.setAlias(locale.getString("table"));
            localeType.setPrimaryKey(property(new TextProp(), "pkid", "fpkid"));
            for (String name : locale.getJSONObject("columns").keySet()) {
                localeType.addProperty(property(new TextProp(), name, locale.getJSONObject("columns").getString(name)));
            }
            type.addProperty(new DynamicLocaleProperty("multilanguagetext", localeType));
        }
        return type;
    }

    private static void fill(DynamicObjectType type, Entity entity) {
        type.setAlias(entity.getAlias());
        type.setPrimaryKey(property(new TextProp(), "id", entity.getPk()));
        type.getPrimaryKey().setDbType(keyType(entity));
        List<DynamicProperty> localeItems = new ArrayList<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof EntryEntity) {
                EntryType entryType = new EntryType();
                entryType.setName(item.getKey());
                entryType.setDisplayName(item.getName());
                fill(entryType, (Entity) item);
                type.addProperty(new DynamicCollectionProperty(item.getKey(), entryType));
                continue;
            }
            DynamicProperty property;
            if (item instanceof BasedataField) {
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(((BasedataField) item).getBaseEntityId());
                property = basedata;
            } else if (item instanceof ItemClassField) {
                ItemClassProp basedata = new ItemClassProp();
                String typeFieldId = ((ItemClassField) item).getTypeFieldId();
                entity.getItems().stream().filter(f -> f.getId().equals(typeFieldId)).findFirst()
                        .ifPresent(f -> basedata.setTypePropName(f.getKey()));
                property = basedata;
            } else if (item instanceof MulBasedataField) {
                DynamicObjectType refType = new DynamicObjectType(item.getKey());
                refType.setAlias(item.getTable());
                refType.setPrimaryKey(property(new TextProp(), "pkid", "FPKID"));
                BasedataProp ref = property(new BasedataProp(), "fbasedataid", "FBASEDATAID");
                ref.setBaseEntityId(((MulBasedataField) item).getBaseEntityId());
                refType.addProperty(ref);
                property = new MulBasedataProp(item.getKey(), refType);
            } else {
                property = new TextProp();
            }
            property(property, item.getKey(), item.getAlias());
            property.setDisplayName(item.getName());
            property.setTableGroup(item.getTableGroup());
            if ("multilang".equals(item.getType())) {
                localeItems.add(property);
            } else {
                type.addProperty(property);
            }
        }
        if (!localeItems.isEmpty()) {
            DynamicObjectType localeType = new DynamicObjectType("multilanguagetext");
            localeType.setAlias(entity.getAlias() + "_l");
            localeType.setPrimaryKey(property(new TextProp(), "pkid", "FPKID"));
            localeItems.forEach(localeType::addProperty);
            type.addProperty(new DynamicLocaleProperty("multilanguagetext", localeType));
        }
    }

    /** The key's type: its column's in the entity's table, if the database has the table; else BIGINT. */
    private static int keyType(Entity entity) {
        if (entity.getAlias() != null && entity.getPk() != null) {
            for (FieldInfo column : DB.getFieldInfo(DBRoute.meta, entity.getAlias())) {
                if (column.getFieldName().equalsIgnoreCase(entity.getPk())) {
                    return column.getJDBCDataType();
                }
            }
        }
        return Types.BIGINT;
    }

    private static <P extends DynamicProperty> P property(P property, String name, String alias) {
        property.setName(name);
        property.setAlias(alias);
        return property;
    }

    public static List<String> getPermissionItems(String entityNumber) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject entity : EntityStore.current().find("bos_entitymeta", new QFilter("number", "=", entityNumber).toArray(), null)) {
            for (DynamicObject item : entity.getDynamicObjectCollection("permitems")) {
                ids.add(item.getString("id"));
            }
        }
        return ids;
    }

    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return new DynamicObjectType(entityNumber);
    }

    /** The type of a system entity described by a resource: the entity named after the resource's file. */
    public static MainEntityType getDataEntityType(URL resource) {
        String path = resource.getPath();
        return getDataEntityType(path.substring(path.lastIndexOf('/') + 1).replace(".xml", ""));
    }
}
