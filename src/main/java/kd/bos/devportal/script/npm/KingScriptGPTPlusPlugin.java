/*
 * Connects a script editor form to AI services. When a tenant switch is off, it hides the generate
 * button. It answers the editor's requests for AI settings and code tips, passes AI actions and
 * stop requests to a KingScriptGPTService, and, on a click of any of the three generate controls,
 * sends the current script to an AI naming action and writes the returned number, name and
 * description into the model. Editor events arrive through codeEditorAction and button clicks
 * through click. Replies go back to the client control "kingscripteditap" by invoking its
 * client-side methods.
 */
package kd.bos.devportal.script.npm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.script.npm.gpt.GPTScriptServiceImpl;
import kd.bos.devportal.script.npm.gpt.KingScriptGPTService;
import kd.bos.devportal.script.npm.gpt.service.GPTServiceFactory;
import kd.bos.devportal.script.npm.helper.KingScriptConfigHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.utils.LogPrintUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 脚本编辑器Gpt扩展
 */
public class KingScriptGPTPlusPlugin extends AbstractKingScriptBasePlugin {
    Log logger = LogFactory.getLog(KingScriptGPTPlusPlugin.class);
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    //生成代码名字标签和描述
    private static final String ACTION_SCRIPT_CODE_NAMING = "kingscript_code_naming";
    private static final String ACTION_GET_CODEEDITOR_GPT_CONFIG = "getCodeEditorGptConfig";
    private static final String ACTION_SCRIPT_CODE_STOPAIANSWER = "kingscript_code_stopAIAnswer";
    private static final String AUTOGENERATE= "autogenerate";
    private static final String AUTOGENERATE_LABEL= "autogeneratelabel";
    private static final String AUTOGENERATE_ICON= "autogenerateicon";
    //每种脚本类型显示top个代码提示
    private static final int KINGSCRIPT_TOP = 20;

    /**
     * One service instance per plugin, shared by the code-action, stop and model-type calls below.
     */
    private KingScriptGPTService scriptGPTService = KingScriptGPTService.create();

    @Override
    public void registerListener(EventObject e) {
        //gpt生成名称的按钮事件注册
        addClickListeners(AUTOGENERATE,AUTOGENERATE_ICON,AUTOGENERATE_LABEL);
        // Without this registration, codeEditorAction would never receive the editor's actions.
        KingScriptEdit edit = this.getControl("kingscripteditap");
        edit.addScriptEditorListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // This runs only after the parent has bound data. Only the AUTOGENERATE control is hidden
        // here; the icon and label keys registered for clicks keep their state.
        super.afterBindData(e);
        //gpt开关没开，隐藏生成按钮
        if(!KingScriptConfigHelper.enableGPT()){
            this.getView().setVisible(false, AUTOGENERATE);
        }
    }

    @Override
    public void codeEditorAction(KingScriptEditorEvent e) {
        String key = e.getKey();
        if(StringUtils.isBlank(key)){
            return;
        }
        // Keys are checked in a fixed order: the config request, then stop, then any name
        // GPTServiceFactory recognises. A key that matches none of these is dropped without any
        // reply to the client.
        if(ACTION_GET_CODEEDITOR_GPT_CONFIG.equals(key)){
            getCodeEditorGptConfig();
            return;
        }
        if(ACTION_SCRIPT_CODE_STOPAIANSWER.equals(key)){
            //中止回复
            scriptGPTService.stopCodeAction(this.getView(),e.getParam());
            return;
        }
        if(GPTServiceFactory.searchServiceByName(key)){
            //交给对应的GPT服务处理
            scriptGPTService.codeAction(this.getView(),key,e.getParam());
            return;
        }

    }

    @Override
    public void click(EventObject evt) {
       super.click(evt);
       Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The three generate controls share one branch, and clicks on other controls fall through
        // the switch with no action.
        switch (key){
            case AUTOGENERATE:
            case AUTOGENERATE_ICON:
            case AUTOGENERATE_LABEL:
                Map<String,Object> map = new HashMap<>();
                // The script text comes from the editor's current content through the config held
                // in the page cache, not from the saved model.
                String content = KingScriptConfig.getConfig(getPageCache()).getCodeNow(getView());
                if(StringUtils.isBlank(content)){
                    //脚本内容为空时
                    this.getView().showTipNotification(ResManager.loadKDString("脚本为空，请先编写代码。","KingScriptPlugin_2", BOS_DEVPORTAL_PLUGIN));
                    return;
                }
                String bizPageId = (String)this.getView().getFormShowParameter().getCustomParam("bizPageId");
                //通过llm自动生成名称/描述接口
                map.put("content",content);
                map.put("code",content);
                map.put("bizPageId",bizPageId);
                map.put("page_id",this.getView().getPageId());
                map.put("modelType",scriptGPTService.getModelType(getView()));
                autoGenerate(ACTION_SCRIPT_CODE_NAMING,map);
                break;
        }
    }


    /**
     * 获取代码编辑器的配置
     */
    private void getCodeEditorGptConfig() {
        //通过调用前端控件方法传递配置
        List<Object> args = new ArrayList(10);
        Map<String,Object> map = new HashMap<>(16);
        //是否启用gpt
        map.put("gptEnable",enableGPT());
        //gpt的界面代码提示信息
        map.put("codeGenTips",getCodeGenlib());
        args.add(map);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getControl("kingscripteditap").getKey(),"setCodeEditorGptConfig",new Object[]{args});
    }

    private boolean enableGPT(){
        Object isOnlyCodeEditor = this.getView().getFormShowParameter().getCustomParam("isOnlyCodeEditor");
        // The flag is compared as a string against "true", so both Boolean.TRUE and the text
        // "true" turn the AI off, while null or any other value falls through to the tenant
        // setting.
        if(isOnlyCodeEditor!=null&& Boolean.TRUE.toString().equals(isOnlyCodeEditor.toString())){
            //单脚本页面，不启用gpt
            return false;
        }
        Object isOnlyViewEditor = this.getView().getFormShowParameter().getCustomParam("isOnlyViewEditor");
        if(isOnlyViewEditor!=null&& Boolean.TRUE.toString().equals(isOnlyViewEditor.toString())){
            //单View编辑页面，不启用gpt
            return false;
        }
        // 获得当前环境的租户ID
        String tenantId = RequestContext.get().getTenantId();
        // The per-tenant property decides the rest. A blank value gives false, and parseBoolean
        // gives false for anything but "true" in any letter case.
        String value = SystemPropertyUtils.getProptyByTenant("kingscript.editor.gpt.enable", tenantId);
        if(StringUtils.isNotBlank(value)){
            return Boolean.parseBoolean(value);
        }
        return Boolean.FALSE;
    }

    /**
     * 从数据库中获取当前脚本类型的代码提示，最多取 KINGSCRIPT_TOP 条
     * @return 代码提示列表（id、tips）
     */
    private List<Map<String,Object>> getCodeGenlib() {
        //按顺序取当前脚本类型、当前语言的前 KINGSCRIPT_TOP 条
        String sql = String.format("select TOP %s a.fid,a.fseq,b.fcomment from t_bas_kingscriptlib a join t_bas_kingscriptlib_l b on a.fid = b.fid where fscripttype = ? and b.flocaleid = ? order by a.fseq"  ,KINGSCRIPT_TOP);
        //按当前模型类型确定脚本类型
        String modelType = scriptGPTService.getModelType(getView());
        // The locale is the current user's language from the request context.
        Object[] param = new Object[]{KingScriptConfigHelper.getScriptType(getView(), modelType), RequestContext.get().getLang().toString()};
        ResultSetHandler<List<Map<String,Object>>> action = new ResultSetHandler<List<Map<String,Object>>>(){
            @Override
            public List<Map<String,Object>> handle(ResultSet rs) throws Exception {
                List<Map<String,Object>> codeLibs = new ArrayList<>(10);
                // Only fid and fcomment are copied into each entry, so when no rows match, the
                // client receives an empty list.
                while(rs.next()){
                    //精简数据，降低传输量
                    Map<String,Object> codeMap = new HashMap<>(2);
                    codeMap.put("id",rs.getLong("fid"));
                    codeMap.put("tips",rs.getString("fcomment"));
                    codeLibs.add(codeMap);
                }
                return codeLibs;
            }
        };
        return DB.query(DBRoute.meta, sql, param, action);
    }

    /**
     * 调用gpt自动生成名称和描述
     * @param key 调用函数名
     * @param param 当前脚本的代码
     */
    private void autoGenerate(String key ,Map<String,Object> param) {
        // The result is read in two ways: a non-blank "message" means an error to show, otherwise
        // "data" must hold an "llmValue" string.
        Map<String, Object> result = GPTScriptServiceImpl.invokeAiService(key, param);
        String message =(String) result.get("message");
        if(StringUtils.isNotBlank(message)){
            //有异常信息，返回提示异常信息
            this.getView().showTipNotification(message);
            return;
        }
        Map<String,Object> data = (Map)result.get("data");
        if(data == null){
            //返回数据为空
            this.getView().showMessage(ResManager.loadKDString("生成的数据格式不对。","KingScriptPlugin_10",BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String value =(String) data.get("llmValue");
        // For the naming action, llmValue must be a JSON object with number, name and desc; any
        // other key sends llmValue to the editor unparsed.
        if(ACTION_SCRIPT_CODE_NAMING.equals(key)){
            JSONParser parser = new JSONParser();
            try {
                JSONObject jsonObject = (JSONObject) parser.parse(value);
                Map<String, String> map = jsonObject;
                // The three values are written between beginInit and endInit, and updateView then
                // pushes them to the client.
                getModel().beginInit();
                // The number is cleaned before storing; for example "my-script v2" becomes
                // "my_script_v2".
                String scriptNumber = formatScriptNumber(map.get("number"));
                getModel().setValue("scriptnumber", scriptNumber);
                getModel().setValue("scriptname", map.get("name"));
                getModel().setValue("description", map.get("desc"));
                getModel().endInit();
                this.getView().updateView();
            } catch (ParseException ex) {
                this.getView().showMessage(ResManager.loadKDString("生成的数据格式不对。","KingScriptPlugin_10",BOS_DEVPORTAL_PLUGIN));
                LogPrintUtil.printExceptionMessage(ex,key+" error");
            }
        }else {
            sendEditorGptData(key,value);
        }
    }

    private String formatScriptNumber(String number) {
        if(number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(number.length());
        // Each character that is not a letter, a digit or '_' is replaced by '_', so the length
        // never changes. Character.isLetterOrDigit accepts any Unicode letter, so non-Latin
        // letters are kept.
        for (int i = 0, n = number.length(); i < n; i++) {
            char ch = number.charAt(i);
            if (ch != '_' && !Character.isLetterOrDigit(ch)) {
                ch = '_';
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private void sendEditorGptData(String key, String value) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        List<Object> list = new ArrayList<>();
        // The client receives a two-element list, the action key followed by the raw llmValue
        // string.
        list.add(key);
        list.add(value);
        proxy.invokeControlMethod(getControl("kingscripteditap").getKey(),"sendEditorGptData",new Object[]{list});
    }


}
