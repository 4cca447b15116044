/*
 * Lists the fields of one table for export, with every field selected at first and the form title
 * showing how many are selected. createNewData builds the rows from a KSQLExpTable made from three
 * show parameters. afterBindData selects every row and then sets the "loadend" page-cache flag.
 * Row clicks rebuild the title from the "caption" parameter and the count of selected rows.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description ksql导出字段插件
 **/
public class KSQLExpFieldsPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener must be added here for entryRowClick to be called.
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // A fresh data object is filled and set on the event, replacing the default new data.
        DynamicObject data = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
        String mainEntityId = (String) getView().getFormShowParameter().getCustomParam("mainentityid");
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityid");
        String tablegroup = (String) getView().getFormShowParameter().getCustomParam("parententityid");
        // Argument order is main entity id, parent entity id (used as the table group), then
        // entity id.
        KSQLExpTable ksqlExpTable=new KSQLExpTable(mainEntityId,tablegroup,entityId);
        List<KSQLExpTable.Field> fields = ksqlExpTable.getFields();
        for (KSQLExpTable.Field fieldInfo : fields) {
            DynamicObject newRow = rows.addNew();
            newRow.set("fieldcomment",fieldInfo.getFieldComment());
            newRow.set("fieldname",fieldInfo.getFieldName());
            newRow.set("type",fieldInfo.getType());
            newRow.set("tablegroup",fieldInfo.getTableGroup());
        }
        e.setDataEntity(data);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryentity = getView().getControl("entryentity");
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (rowCount > 0) {
            // Selects every index from 0 to rowCount-1, so all fields start selected.
            entryentity.selectRows(IntStream.range(0, rowCount).toArray(),1);
        }
        // 初始化完成表示
        getView().getPageCache().put("loadend","true");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // With all rows selected the title is the bare caption. Otherwise the count is appended,
        // e.g. 3 of 10 selected gives caption followed by "3/10".
        if(selectRows.length==rowCount){
            getView().setFormTitle(new LocaleString((String) getView().getFormShowParameter().getCustomParam("caption")));
        }else {
            getView().setFormTitle(new LocaleString((String) getView().getFormShowParameter().getCustomParam("caption")+selectRows.length+"/"+rowCount));
        }

    }
}
