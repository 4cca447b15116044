/*
 * Repairs application and form metadata whose name is empty, and runs a metadata rebuild
 * concurrently; each action is started by one of three buttons. Both repair paths follow the same
 * route. They query records with a null name under the zh_CN language hint and reload each
 * record's metadata. They then convert it back into design rows, keep only the zh_CN locale rows
 * and save them in one batch. The rebuild path reads a number from the form and resolves it to a
 * form id. It submits five Builder tasks to the shared static pool and reports the non-blank
 * values the tasks return.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;

/**
 * 修复名称为空的应用及表单元数据，并支持并发重建元数据
 *
 */
@SuppressWarnings("unchecked")
public class RepairApplicationNamePlugin extends AbstractFormPlugin {
    
    private static Log log = LogFactory.getLog(RepairApplicationNamePlugin.class);
    
    /**
     * Resource project name passed with every ResManager key in this class so the localized
     * messages are looked up in the same project.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
    /**
     * Static, so every plugin instance and every rebuild click submits its tasks to this one pool.
     */
    private static ExecutorService es = ThreadPools.newExecutorService("RepairApplicationNamePlugin-Thread", 3);
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a button whose key is not registered here
        // never reaches that switch.
        this.addClickListeners("repair", "repairform", "concurentrebuild");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
        case "repair":
            repairApplicationName();
            break;
        case "repairform":
            this.repairFormName();
            break;
        case "concurentrebuild":
            this.concurentRebuild();
        default:
            break;
        }
    }
  
    @SuppressWarnings("rawtypes")
    private void repairApplicationName() {
        ORM orm = ORM.create();
        // The query runs under the zh_CN language hint, the same locale the loop below keeps when
        // collecting rows to save.
        orm.hint().setLang(Lang.zh_CN);
        DynamicObjectCollection cols = orm.query("bos_devportal_bizapp", "id,number", new QFilter[] {new QFilter("name", "is null", "")});
        List<String> appIds = (List<String>) cols.stream().map(t -> t.getString("id")).collect(Collectors.toList());
        List<DesignAppMetaL> metaLS = new ArrayList<>(10);
        for (String it : appIds) {
            // A failure loading or converting one app is caught and ignored, so the remaining apps
            // are still processed.
            try {
                AppMetadata meta = AppReader.loadMeta(it, false);
                if (meta != null) {
                    MetadataWriter writer = new MetadataWriter("AppModel");
                    // Conversion may yield rows of other types and locales; only DesignAppMetaL
                    // rows whose locale is zh_CN are collected.
                    List<AbstractDesignMeta>  designMetas = writer.convertToDesignMeta(new AbstractMetadata[] {meta});
                    for (AbstractDesignMeta designMeta : designMetas) {
                        
                        if (designMeta instanceof DesignAppMetaL && "zh_CN".equals(((DesignAppMetaL)designMeta).getLocaleId())) {
                            metaLS.add(((DesignAppMetaL) designMeta));
                        }
                    }
                }
            }catch(Exception e) {
                
            }
            
        }
        // With nothing collected, no save runs and no notification is shown, so a click with
        // nothing to repair gives no feedback.
        if (metaLS.size() > 0) {
            
            // All collected rows are written in one save call after the loop, not one call per
            // app.
            BusinessDataWriter.save(OrmUtils.getDataEntityType(DesignAppMetaL.class),metaLS.toArray(new DesignAppMetaL[metaLS.size()]));
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "RepairApplicationNamePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    
    }
    
    @SuppressWarnings("rawtypes")
    private void repairFormName() {
        
        ORM orm = ORM.create();
        orm.hint().setLang(Lang.zh_CN);
        DynamicObjectCollection cols = orm.query("bos_formmeta", "id,number", new QFilter[] {new QFilter("name", "is null", "")});
        List<String> formIds = (List<String>) cols.stream().map(t -> t.getString("id")).collect(Collectors.toList());
        List<DesignFormMetaL> metaLS = new ArrayList<>(10);
        for (String it : formIds) {
            try {
                // Unlike the app path, the writer here is built with the loaded form's own model
                // type, so each form is converted according to its model.
                AbstractMetadata meta = MetadataDao.readMeta(it, MetaCategory.Form);
                if (meta != null) {
                    MetadataWriter writer = new MetadataWriter(meta.getModelType());
                    List<AbstractDesignMeta>  designMetas = writer.convertToDesignMeta(new AbstractMetadata[] {meta});
                    for (AbstractDesignMeta designMeta : designMetas) {
                        
                        if (designMeta instanceof DesignFormMetaL && "zh_CN".equals(((DesignFormMetaL)designMeta).getLocaleId())) {
                            metaLS.add(((DesignFormMetaL) designMeta));
                        }
                    }
                }
            }catch(Exception e) {
                
            }
            
        }
        if (metaLS.size() > 0) {
            
            BusinessDataWriter.save(OrmUtils.getDataEntityType(DesignFormMetaL.class),metaLS.toArray(new DesignFormMetaL[metaLS.size()]));
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "RepairApplicationNamePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    
    }
    
    @SuppressWarnings({"rawtypes"})
    private void concurentRebuild() {
        String number = (String) this.getModel().getValue("rebnumber");
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("元数据编码不能为空", "RepairApplicationNamePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // If no form has this number, the input itself is used as the id, so the field accepts
        // either a form number or an id.
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if(StringUtils.isBlank(id)) {
            id = number;
        }
        // Five tasks for the same id are built, each given the RequestContext captured on the
        // current request thread.
        List<Builder> builders = new ArrayList<>(5);
        for (int i = 0 ; i < 5 ; i++) {
            builders.add(new Builder(RequestContext.get(), id));
        }
        
        try {
            // invokeAll blocks until every task has finished, so every Future read below is
            // already complete.
            List<Future<Map<String,String>>> results = es.invokeAll(builders);
            List<String> faileList = new ArrayList<>(10);
            for (Future<Map<String,String>> result : results) {
                // get rethrows a task's exception wrapped in ExecutionException, which the catch
                // below logs and turns into a KDException with its message.
                Map<String, String> map = result.get();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                   // Only the non-blank values of each task's map are gathered and keys are
                   // ignored; if all values are blank, the notification shows an empty JSON list.
                   if (StringUtils.isNotBlank(entry.getValue())) {
                       faileList.add(entry.getValue());
                   }
                }
                
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("重建结果：%s", "RepairApplicationNamePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]), 
                    SerializationUtils.toJsonString(faileList)));
        } catch (Exception e) {
            log.error(e);
            throw new KDException(e.getMessage());
        }
        
    }
}
