// Stand-in for the platform's IDataModel: the form's data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void beginInit();

    void endInit();

    MainEntityType getDataEntityType();

    void putContextVariable(String key, Object value);

    boolean isDataLoaded();

    void deleteEntryRows(String entryKey, int[] rows);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void setDataChanged(boolean changed);

    boolean getDataChanged();
}
