/*
 * Holds the state of one open script in the editor and mirrors it into the page cache under fixed
 * keys, so later requests can rebuild it. createTempConfigFromDesigner captures the designer
 * context, and createConfig merges that context with a loaded script record and writes the result
 * to the cache. getConfig reads a config back from the cache, and the static getters each read one
 * key. UpdateBuild takes a snapshot of the fields; callers change the snapshot and then call its
 * update, which copies the values back and rewrites the cache.
 */
package kd.bos.devportal.script.npm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.KingScriptEdit;

import org.apache.commons.lang3.StringUtils;

public class KingScriptConfig {

    public static final String VIEWSTATUS_EDIT = "edit";
    public static final String VIEWSTATUS_NEW = "new";
    private String scriptId;
	private String scriptName;
    private String scriptNumber;
    private String description;
    private String content;
    private String className;
    private String bizAppId;
    private String viewStatus;
    private String modifiDateTime;
    private String designerName;
    private String editorOpenType;
    private UpdateBuild updateBuild;

    /**
     * Only the designer name, open type and app id are filled in; the result serves as input to
     * createConfig.
     */
    public static KingScriptConfig createTempConfigFromDesigner(String designerName,String editorOpenType,String bizAppId) {
        KingScriptConfig designerConfig = new KingScriptConfig();
        designerConfig.designerName = designerName;
        designerConfig.editorOpenType = editorOpenType;
        designerConfig.bizAppId = bizAppId;
        return designerConfig;
    }

    /**
     * Designer values are copied only when non-null, and a non-blank "bizappid" on the script
     * record overrides the designer's app id. The modify time is stored as epoch milliseconds in
     * text form, and the cache is written before the config is returned.
     */
    public static KingScriptConfig createConfig(KingScriptConfig designerConfig, IPageCache pageCache, String scriptId, DynamicObject scriptObj, String viewStatus) {
        KingScriptConfig scriptConfig = new KingScriptConfig();
        scriptConfig.updateBuild = new UpdateBuild(scriptConfig);
        if(designerConfig.designerName!=null) {
        	scriptConfig.designerName = designerConfig.designerName;
        }
        if(designerConfig.editorOpenType!=null) {
        	scriptConfig.editorOpenType = designerConfig.editorOpenType;
        }
        if(designerConfig.bizAppId!=null) {
        	scriptConfig.bizAppId = designerConfig.getBizAppId();
        }        
        scriptConfig.scriptId = scriptId;
        scriptConfig.scriptName = scriptObj.getString("txt_scriptname");
        scriptConfig.scriptNumber = scriptObj.getString("txt_scriptnumber");
        scriptConfig.description = scriptObj.getString("description");
        scriptConfig.content = scriptObj.getString("txt_scriptcontext_tag");
        scriptConfig.className = scriptObj.getString("classname");
        String bizAppIdTmp = scriptObj.getString("bizappid");
        if(StringUtils.isNotBlank(bizAppIdTmp)){
        	scriptConfig.bizAppId = bizAppIdTmp;
        }
        scriptConfig.viewStatus = viewStatus;
        scriptConfig.modifiDateTime = String.valueOf(scriptObj.getDate("modifydate").getTime());
        scriptConfig.update(pageCache);
        return scriptConfig;
    }

    /**
     * The modify time is read under a key that includes the cached script id, so scriptId must be
     * read first. UpdateBuild is created last, so its snapshot holds the cached values.
     */
    public static KingScriptConfig getConfig(IPageCache pageCache) {
        KingScriptConfig scriptConfig = new KingScriptConfig();
        scriptConfig.scriptId = pageCache.get("scriptId");
        scriptConfig.scriptName = pageCache.get("scriptName");
        scriptConfig.scriptNumber = pageCache.get("scriptNumber");
        scriptConfig.description = pageCache.get("description");
        scriptConfig.content = pageCache.get("content");
        scriptConfig.className = pageCache.get("className");
        scriptConfig.bizAppId = pageCache.get("bizAppId");
        scriptConfig.viewStatus = pageCache.get("viewStatus");
        scriptConfig.modifiDateTime = pageCache.get("openmodifytime"+scriptConfig.scriptId);
        scriptConfig.designerName = pageCache.get("designerName");
        scriptConfig.editorOpenType = pageCache.get("editorOpenType");
        scriptConfig.updateBuild = new UpdateBuild(scriptConfig);
        return scriptConfig;
    }

    public static String getScriptId(IPageCache pageCache) {
        return pageCache.get("scriptId");
    }

    public static String getViewStatus(IPageCache pageCache) {
        return pageCache.get("viewStatus");
    }
    
    public static String getOpenmodifytime(IPageCache pageCache) {
        // The key combines the prefix with the cached script id, so script id "123" reads
        // "openmodifytime123".
        return pageCache.get("openmodifytime"+KingScriptConfig.getScriptId(pageCache));
    }
    
    public static String getClassName(IPageCache pageCache) {
        return pageCache.get("className");
    }
    
    public static String getDesignerName(IPageCache pageCache) {
        return pageCache.get("designerName");
    }

    public static String getEditorOpenType(IPageCache pageCache) {
        return pageCache.get("editorOpenType");
    }

    /**
     * Designer name and open type are written only when non-null, and the app id only when
     * non-blank, so values already in the cache survive; the other fields are written every time.
     */
    private void update(IPageCache pageCache) {
        pageCache.put("scriptId", this.scriptId);
        pageCache.put("scriptName", this.scriptName);
        pageCache.put("scriptNumber", this.scriptNumber);
        pageCache.put("description", this.description);
        pageCache.put("content", this.content);
        pageCache.put("className", this.className);
        pageCache.put("viewStatus", this.viewStatus);
        pageCache.put("openmodifytime"+this.scriptId, this.modifiDateTime);    
        if(this.designerName!=null) {
        	pageCache.put("designerName", this.designerName);
        }
        if(this.editorOpenType!=null) {
        	pageCache.put("editorOpenType", this.editorOpenType);
        }
        if( StringUtils.isNotBlank(this.bizAppId)){
        	pageCache.put("bizAppId", this.bizAppId);
        }

    }

    /**
     * The editor's live text wins; the content held in this config is the fallback when the
     * control returns null.
     */
    public String getCodeNow(IFormView formView) {
        KingScriptEdit codeEdit = formView.getControl("kingscripteditap");
        String content = codeEdit.getText();
        if (content == null) {
			content = this.getContent();
        }
        return content;
    }

    /**
     * Fields other than the owner reference are package-private so callers in this package can set
     * them directly before calling update.
     */
    static class UpdateBuild {

        private KingScriptConfig scriptConfig;
        String scriptId;
        String scriptName;
        String scriptNumber;
        String description;
        String content;
        String className;
        String bizAppId;
        String viewStatus;
        String modifiDateTime;
        String designerName;
        String editorOpenType;

        public UpdateBuild(KingScriptConfig scriptConfig) {
            this.scriptConfig = scriptConfig;
            this.scriptId = this.scriptConfig.scriptId;
            this.scriptName = this.scriptConfig.scriptName;
            this.scriptNumber = this.scriptConfig.scriptNumber;
            this.description = this.scriptConfig.description;
            this.content = this.scriptConfig.content;
            this.className = this.scriptConfig.className;
            this.bizAppId = this.scriptConfig.bizAppId;
            this.viewStatus = this.scriptConfig.viewStatus;
            this.modifiDateTime = this.scriptConfig.modifiDateTime;
            this.designerName = this.scriptConfig.designerName;
            this.editorOpenType = this.scriptConfig.editorOpenType;
        }

        /**
         * Every field is copied back, including unchanged ones, and then the owning config
         * rewrites the page cache.
         */
        public void update(IPageCache pageCache) {
            this.scriptConfig.scriptId = this.scriptId;
            this.scriptConfig.scriptName = this.scriptName;
            this.scriptConfig.scriptNumber = this.scriptNumber;
            this.scriptConfig.description = this.description;
            this.scriptConfig.content = this.content;
            this.scriptConfig.className = this.className;
            this.scriptConfig.bizAppId = this.bizAppId;
            this.scriptConfig.viewStatus = this.viewStatus;
            this.scriptConfig.modifiDateTime = this.modifiDateTime;
            this.scriptConfig.designerName = this.designerName;
            this.scriptConfig.editorOpenType = this.editorOpenType;
            this.scriptConfig.update(pageCache);
        }
    }

	public String getScriptId() {
		return scriptId;
	}

	public String getScriptName() {
		return scriptName;
	}

	public String getScriptNumber() {
		return scriptNumber;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public String getClassName() {
		return className;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public String getViewStatus() {
		return viewStatus;
	}

	public String getModifiDateTime() {
		return modifiDateTime;
	}

	public String getDesignerName() {
		return designerName;
	}

	public String getEditorOpenType() {
		return editorOpenType;
	}


	public UpdateBuild getUpdateBuild() {
		return updateBuild;
	}


}
