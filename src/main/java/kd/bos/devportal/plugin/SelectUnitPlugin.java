/*
 * Lets the user pick one function unit of an application from a grid and hands the choice back to
 * the calling form. After new data is created, the appid and runtime custom parameters select the
 * app metadata. Its function packets are filtered by the app's development type into JSON rows,
 * and those rows fill the infolist entry. The focus is set on the row matching the objectid
 * parameter. OK returns the focused row's id parts, number and name to the parent and closes;
 * reset returns the same keys empty.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 选择应用功能单元的页面插件
 *
 */
public class SelectUnitPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Used both as the grid control key and as the entry name in the data model.
     */
    private static final String INFOLIST = "infolist";
    private static final String APPID = "appid";
    private static final String NUMBER = "number";
    private static final String REMARK = "remark";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok", "btnreset"});
        EntryGrid entryGrid = this.getView().getControl(INFOLIST);
        entryGrid.addRowClickListener(this);;

    }

    @Override
    public void click(EventObject evt) {
        String btnKey = ((Button) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(btnKey)) {
            Map<String, Object> rowData = new HashMap<>();
            AbstractGrid grid = getView().getControl(INFOLIST);
            IDataModel model = this.getModel();
            // renderTable sets the focus to the matched or first row, so this is normally a valid
            // row unless the entry is empty.
            int row = grid.getEntryState().getFocusRow();
            // Rejects a negative focus or one past the last row, for example when no units were
            // rendered.
            if (row >= 0 && row < model.getEntryRowCount(INFOLIST)) {
                // The id cell holds packetId,unit,appId as built in queryUnitData; for example
                // p1,unit,a9 returns nodeid p1 and appid a9.
                String[] info = model.getValue("id", row).toString().split(",");
                // appid is added only when a third part exists and the second part is not cloud;
                // an empty app id leaves two parts after split, so no appid is sent.
                if(info.length > 2 && !"cloud".equals(info[1])) {
                    rowData.put(APPID, info[2]);
                }
                rowData.put("nodeid", info[0]);
                rowData.put("nodenumber", model.getValue(NUMBER, row));
                rowData.put("nodename", model.getValue("name", row));
                getView().returnDataToParent(rowData);
                getView().close();
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "SelectUnitPlugin_0", "bos-devportal-plugin", new Object[0]));
                return;
            }
        } else if ("btnreset".equalsIgnoreCase(btnKey)) {
            // Same keys as a selection but with empty strings, so the parent receives a cleared
            // choice.
            Map<String, Object> resetData = new HashMap<>();
            resetData.put(APPID, "");
            resetData.put("nodeid", "");
            resetData.put("nodenumber", "");
            resetData.put("nodename", "");
            getView().returnDataToParent(resetData);
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> map = fsp.getCustomParams();
        JSONArray dataInfos = this.getDataInfos(map);
        this.renderTable(dataInfos);
    }

    private JSONArray getDataInfos(Map<String, Object> map) {
        // Both custom params are required: a missing appid fails on toString and a missing runtime
        // fails on unboxing.
        String appId = map.get("appid").toString();
        boolean runtime = (Boolean)map.get("runtime");

        return this.queryUnitData(appId, runtime);
    }

    private JSONArray queryUnitData(String appId, boolean runtime) {
        JSONArray unitInfos = new JSONArray();
        AppMetadata appMetaData = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, runtime);
        List<AppFunctionPacketElement> appFunctionPackets = appMetaData.getAppFunctionPackets();
        // Dev type 0 keeps packets whose type is null or 0, and dev type 2 keeps types 1, 2 and 3.
        // Any other dev type returns an empty array, which renderTable reports as no data.
        if ("0".equals(appMetaData.getDevType())) {
            for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
                String functionPacketType = appFunctionPacket.getType();
                if (functionPacketType == null || "0".equals(functionPacketType)) {
                    JSONObject map = new JSONObject();
                    // Joins packet id, the literal unit and the app id with commas, the format
                    // click splits to recover the packet and app ids.
                    map.put("id", appFunctionPacket.getId() + ",unit," + appId);
                    map.put("appid", appId);
                    map.put("name", appFunctionPacket.getName().getLocaleValue());
                    map.put(NUMBER, appFunctionPacket.getNumber());
                    map.put("parentunitid", appFunctionPacket.getParentId());
                    LocaleString description = appFunctionPacket.getDescription();
                    // A missing description becomes an empty remark rather than null.
                    map.put(REMARK, description == null ? "" : description.getLocaleValue());
                    unitInfos.add(map);
                }
            }
        } else if ("2".equals(appMetaData.getDevType())) {
            for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
                String functionPacketType = appFunctionPacket.getType();
                if ("1".equals(functionPacketType) || "2".equals(functionPacketType) || "3".equals(functionPacketType)) {
                    JSONObject map = new JSONObject();
                    map.put("id", appFunctionPacket.getId() + ",unit," + appId);
                    map.put("appid", appId);
                    map.put("name", appFunctionPacket.getName().getLocaleValue());
                    map.put(NUMBER, appFunctionPacket.getNumber());
                    map.put("parentunitid", appFunctionPacket.getParentId());
                    LocaleString description = appFunctionPacket.getDescription();
                    map.put(REMARK, description == null ? "" : description.getLocaleValue());
                    unitInfos.add(map);
                }
            }
        }

        return unitInfos;
    }

    private void renderTable(JSONArray dataInfos) {
        int index = 0;
        String objectId = (String) this.getView().getFormShowParameter().getCustomParam("objectid");
        IDataModel model = this.getModel();
        // With no rows only the tip shows, and the focus is still set to row 0 below.
        if (dataInfos == null || dataInfos.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有相应的列表数据。", "SelectUnitPlugin_1", "bos-devportal-plugin", new Object[0]));
        } else {
            // All rows are created in one call before values are set by index, so entry row i
            // holds dataInfos element i.
            model.batchCreateNewEntryRow(INFOLIST, dataInfos.size());
            JSONObject map;
            for (int i = 0; i < dataInfos.size(); i++) {
                map = (JSONObject) dataInfos.get(i);
                model.setValue(NUMBER, map.getString(NUMBER), i);
                model.setValue("name", map.getString("name"), i);
                model.setValue(REMARK, map.getString(REMARK), i);
                model.setValue("id", map.getString("id"), i);
            }

            // Picks the first row whose id equals the trimmed objectid; with no match or no
            // objectid, index stays 0 and the first row gets focus.
            for (int i = 0; i < dataInfos.size(); i++) {
                JSONObject map1 = (JSONObject) dataInfos.get(i);
                String id = map1.getString("id");
                if (objectId != null && objectId.trim().equals(id)) {
                    index = i;
                    break;
                }
            }
        }

        AbstractGrid grid = ((AbstractGrid) this.getControl(INFOLIST));
        grid.getEntryState().setFocusRow(index);
    }

}
