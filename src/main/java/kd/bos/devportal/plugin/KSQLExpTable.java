/*
 * Describes the physical table behind a bill or basedata entity, or behind one of its nested entry
 * collections, for use in data export. The constructors resolve the main entity type, descend to
 * the requested entry if needed, and record the database route key that every read uses. getFields
 * reads column metadata from the database for the base table and for each table-group split table.
 * getBaseDataIds loads records by primary key and collects the referenced basedata ids, grouped by
 * basedata entity and including those in entry rows. getWhere builds an IN condition that selects
 * rows by main-entity ids, reaching nested entries through their parents' keys.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

public class KSQLExpTable {

    /**
     * Taken from the main entity, so entry tables are read through the same route as their owner.
     */
    private String dbRouteKey;

    /**
     * Always the bill or basedata type; getBaseDataIds loads records through it even when
     * dataEntityType points at an entry.
     */
    private final IDataEntityType mainEntityType;

    /**
     * Either the main type or, after the three-argument constructor, the resolved entry type;
     * every table-name, field and where method works from this value.
     */
    private IDataEntityType dataEntityType;

    /**
     * If entityPropKey equals mainEntityId, the instance describes the main table; otherwise the
     * search for the entry starts from the main type and leaves dataEntityType null when no match
     * is found.
     */
    public KSQLExpTable(String mainEntityId, String parentEntityId, String entityPropKey) {
        this(mainEntityId);
        if (!mainEntityId.equals(entityPropKey)) {
            dataEntityType = getDataEntityType(dataEntityType, parentEntityId, entityPropKey);
        }
    }

    public KSQLExpTable(String mainEntityId) {
        dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        // Any entity type other than bill or basedata is rejected with IllegalArgumentException
        // before any field is set.
        if (!(dataEntityType instanceof BasedataEntityType) && !(dataEntityType instanceof BillEntityType)) {
            throw new IllegalArgumentException(ResManager.loadKDString("仅支持单据和基础资料类型。", "KSQLExpTable_0", "bos-devportal-plugin"));
        }
        mainEntityType = dataEntityType;
        dbRouteKey = dataEntityType.getDBRouteKey();
    }

    /**
     * Depth-first search: if the type named parentEntityID has the property, that property's item
     * type is returned; otherwise each collection property's item type is searched in declaration
     * order, the first match wins, and null means not found.
     */
    private IDataEntityType getDataEntityType(IDataEntityType parentDataEntityType, String parentEntityID, String entityPropKey) {
        IDataEntityProperty entityProp = parentDataEntityType.getProperties().get(entityPropKey);
        if (entityProp != null && parentDataEntityType.getName().equals(parentEntityID)) {
            return ((ICollectionProperty) entityProp).getItemType();
        } else {
            for (IDataEntityProperty prop : parentDataEntityType.getProperties()) {
                if (prop instanceof ICollectionProperty) {
                    IDataEntityType entityType = getDataEntityType(((ICollectionProperty) prop).getItemType(), parentEntityID, entityPropKey);
                    if (entityType != null) {
                        return entityType;
                    }
                }
            }
            return null;
        }
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public String tableName() {
        return dataEntityType.getAlias();
    }

    public List<Field> getFields() {
        // A set is used so that each split table is queried only once, however many properties
        // share its group.
        Set<String> tableGroupSet = new HashSet<>();
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            tableGroupSet.add(property.getTableGroup());
        }

        List<Field> list = new ArrayList<>(16);
        for (String s : tableGroupSet) {
            // Each group maps to its own physical table, and every column of that table becomes a
            // Field tagged with the group.
            List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.of(dbRouteKey), getTableName(dataEntityType.getAlias(), s));
            for (FieldInfo fieldInfo : fieldInfoList) {
                list.add(new Field(fieldInfo.getFieldComment(), fieldInfo.getFieldName(), fieldInfo.getDataType(), s));
            }
        }
        return list;
    }

    private String getTableName(String tableName, String tableGroup) {
        // For example, alias t_demo with a blank group gives t_demo, and with group "a" gives
        // t_demo_a.
        if (StringUtils.isBlank(tableGroup)) {
            return tableName;
        } else {
            return tableName + "_" + tableGroup;
        }
    }

    public Map<String, Set<Object>> getBaseDataIds(String[] pks) {
        Object[] data;
        // The JDBC type of the primary key decides how the string keys are passed: VARCHAR,
        // NVARCHAR and CHAR keys go in as they are, and any other type parses each key with
        // Long.valueOf, so "1001" becomes 1001L and a non-numeric key throws
        // NumberFormatException.
        int dbType = mainEntityType.getPrimaryKey().getDbType();

        switch (dbType) {
            case 12:
                // Types.VARCHAR
            case -9:
                // Types.NVARCHAR
            case 1:
                // Types.CHAR
                data = BusinessDataReader.load(pks, mainEntityType);
                break;
            default:
                Object[] oPks = new Object[pks.length];
                int i = 0;
                for (String pk : pks) {
                    oPks[i++] = Long.valueOf(pk);
                }
                data = BusinessDataReader.load(oPks, mainEntityType);
                break;
        }

        return getBaseDataIds(data);
    }

    private Map<String, Set<Object>> getBaseDataIds(Object[] data) {
        // The result maps each basedata entity id to the distinct ids referenced by the loaded
        // rows; the same map is shared across all rows and recursion levels.
        Map<String, Set<Object>> mapBaseData = new HashMap<>(16);
        for (Object row : data) {
            DynamicObject dynamicObject = (DynamicObject) row;
            computeBaseData(dynamicObject, mapBaseData);
        }
        return mapBaseData;
    }

    private void computeBaseData(DynamicObject row, Map<String, Set<Object>> mapCount) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (property instanceof BasedataProp) {
                // The id is read under the property's string form plus "_id"; null, "0" and empty
                // values are skipped as no reference.
                Object baseValue = row.get(property + "_id");
                if (baseValue != null && !"0".equals(baseValue.toString()) && !"".equals(baseValue.toString())) {
                    String baseEntityId;

                    // 动态基础资料字段
                    if (property instanceof ItemClassProp) {
                        // For an item-class property, the target entity is read from the row's
                        // type-name property, so two rows may add their ids under different
                        // entities.
                        String itemClassTypeProp = ((ItemClassProp) property).getTypePropName();
                        baseEntityId = (String) row.getDynamicObjectType().getProperty(itemClassTypeProp).getValueFast(row);
                    } else {
                        baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    }

                    // The first id for an entity creates its set and later ids are added to it;
                    // because it is a set, a duplicate id is kept once.
                    mapCount.compute(baseEntityId, (k, v) -> {
                        Set<Object> set = v == null ? new HashSet<>() : v;
                        set.add(baseValue);
                        return set;
                    });
                }
            }

            if (property instanceof ICollectionProperty) {
                // 递归查询
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property);
                for (DynamicObject entryRow : rows) {
                    computeBaseData(entryRow, mapCount);
                }
            }
        }
    }

    public String getWhere(String selectIds) {
        return getWhere0(dataEntityType, selectIds);
    }

    /**
     * Example with aliases FID for the bill key, T_E for the entry table and FEntryID for the
     * entry key: the bill itself gives "FID in (ids)", an entry gives "FID in (ids)" through its
     * parent, and a sub-entry gives "FEntryID in (select FEntryID from T_E where FID in (ids))".
     */
    private String getWhere0(IDataEntityType type, String selectIds) {
        // 子分录：按上级分录主键逐级关联
        if (type.getParent() != null && type.getParent().getParent() != null) {
            return type.getParent().getPrimaryKey().getAlias() + " in (select " + type.getParent().getPrimaryKey().getAlias() + " from "
                    + type.getParent().getAlias() + " where " + getWhere0(type.getParent(), selectIds) + ")";
        } else {
            String pk = type.getParent() == null ? type.getPrimaryKey().getAlias() : type.getParent().getPrimaryKey().getAlias();
            // selectIds is placed into the parentheses as given, so the caller passes a
            // comma-separated id list already formatted for SQL.
            return pk + " in (" + selectIds + ")";
        }
    }

    /**
     * Holds one physical column; when the database comment is blank, the column name is used as
     * its display comment.
     */
    static class Field {

        private String fieldComment;

        private String fieldName;

        private String type;

        private String tableGroup;

        public Field(String fieldComment, String fieldName, String type, String tableGroup) {
            if (StringUtils.isBlank(fieldComment)) {
                fieldComment = fieldName;
            }

            this.fieldComment = fieldComment;
            this.fieldName = fieldName;
            this.type = type;
            this.tableGroup = tableGroup;
        }
        public String getFieldComment() {
            return fieldComment;
        }

        public void setFieldComment(String fieldComment) {
            this.fieldComment = fieldComment;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTableGroup() {
            return tableGroup;
        }

        public void setTableGroup(String tableGroup) {
            this.tableGroup = tableGroup;
        }
    }
}
