/*
 * Lists classes annotated with KSObject from a chosen set of jars on the JVM class path, so the
 * user can pick them for a script. The jar list is kept per application in bos_devp_apprefjar as a
 * semicolon-separated string. It is loaded into the insertjar field when the form opens, edited
 * through the bos_devp_codejar dialog, and saved back when the field changes. Each refresh scans
 * the listed jars plus five fixed platform jars and rebuilds the entry grid. The confirm button
 * returns the full names of the selected rows to the parent form.
 */
package kd.bos.devportal.script.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileUtils;

public class InsertClassPlugin extends AbstractFormPlugin implements  ClickListener, RowClickEventListener {

	private static final String KEY_INSERTJAR = "insertjar";
	private static final String SCRIPTID = "scriptid";
	private static final String BIZAPPID = "bizappid";
	private static final String BOS_DEVP_APPREFJAR = "bos_devp_apprefjar";
	private static final String CLASSNAME = "classname";
	private static final String PACKAGENAME = "packagename";
	private static final String DESCRIPTION = "description";
	private static final String ENTRYENTITY = "entryentity";
	//动态类全名字段fullname
	private static final String FULLNAME = "fullname";
	
	@Override
	public void registerListener(EventObject e) {
		
		addClickListeners("confirm", KEY_INSERTJAR);
				
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		
		JSONArray appRefJars = new JSONArray();
		
		//获取当前应用的扩展jar
		
		String scriptId = (String)this.getView().getFormShowParameter().getCustomParam(SCRIPTID);
        // The script's application decides which jar list applies, so only the script's bizappid
        // field is loaded.
        DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(scriptId, 
        		"ide_pluginscript",
                "bizappid");
        
        String bizAppId = scriptObject.getString(BIZAPPID);
        
		QFilter qfilter = new QFilter(BIZAPPID, "=", bizAppId);
		
		DynamicObject appRefJarObject = BusinessDataServiceHelper.loadSingle(BOS_DEVP_APPREFJAR,
				"jar", 
				new QFilter[]{qfilter});
		
		// When no jar list is stored for the application, appRefJars stays empty and the grid
		// shows classes from the fixed jars only.
		if(appRefJarObject != null) {
			String appRefJar = appRefJarObject.getString("jar");
			
			this.getModel().setValue(KEY_INSERTJAR, appRefJar);
			
			if(!StringUtils.isEmpty(appRefJar)) {
				// For example, "a.jar;b.jar" becomes the two names a.jar and b.jar. These are
				// later matched against bare jar file names, not against paths.
				String[] jars = appRefJar.split(";");		
				for(int i = 0;i < jars.length;i++ ) {
					appRefJars.add(jars[i]);
				}	
			}	
		}
				
		refreshClassInJar(appRefJars);
	}
	
	private void refreshClassInJar(JSONArray appRefJars) {
		
		// These five jars are added to whatever list is passed in, which changes the caller's
		// array in place, so they are scanned on every refresh.
		appRefJars.add("bos-entity-core-1.0.jar");
		appRefJars.add("bos-form-core-1.0.jar");
		appRefJars.add("bos-servicehelper-1.0.jar");	
		appRefJars.add("bos-sdk-1.0.jar");	
		appRefJars.add("bos-serverscript-1.0.jar");	
		
		String[] jarPaths = null;
		// 获取系统类路径
		String classPath = System.getProperty("java.class.path");
		// 根据操作系统的不同，使用不同的字符来分割字符串
		if(classPath.contains(";")) {
			jarPaths = classPath.split(";");
		} else {
			jarPaths = classPath.split(":");
		}
	
		JSONArray classInfos = new JSONArray();
		// 遍历数组中的每个字符串
		for (String jarPath : jarPaths) {
			// 使用字符串的endsWith()方法检查是否以.jar结尾
			if (jarPath.endsWith(".jar")) {
				// Forward slashes become double backslashes, and the path is split on single
				// backslashes to take its last part as the file name. For example,
				// "/opt/lib/bos-sdk-1.0.jar" ends in "bos-sdk-1.0.jar".
				String[] paths = jarPath.replace("/", "\\\\").split("\\\\");
				String jarName = paths[paths.length -1];
				
				// Only exact file-name matches are opened, so a jar listed under a different name
				// or version is not scanned.
				if(appRefJars.contains(jarName)) {
					try (JarFile jarFile = new JarFile(new File(FileUtils.cleanString(jarPath)))) {
						Enumeration<JarEntry> entries = jarFile.entries();
						while (entries.hasMoreElements()) {
							JarEntry entry = entries.nextElement();
							String name = entry.getName();
							// Entry paths become class names by dropping the six-character
							// ".class" suffix and turning "/" into ".". For example,
							// "kd/x/Foo.class" gives "kd.x.Foo" with package "kd.x". The class is
							// loaded through the thread's context class loader without being
							// initialized.
							if (name.endsWith(".class")) {
								// 获取类名
								String className = name.substring(0, name.length() - 6).replaceAll("/", ".");
								// 使用Class.forName方法获取类对象
								Class<?> info = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
								Annotation annotation = info.getAnnotation(KSObject.class);
								if(annotation != null) {
									JSONObject classInfo = new JSONObject();
									classInfo.put(CLASSNAME, info.getSimpleName());
									// 动态类全名
									classInfo.put("classfullname", info.getCanonicalName());
									classInfo.put(PACKAGENAME, className.substring(0, className.lastIndexOf('.')));	
									// 添加描述
									classInfo.put(DESCRIPTION, ((KSObject)annotation).description());
									classInfos.add(classInfo);
								}
							}
						}
					}catch (Exception ex) {
						// Any failure while opening a jar or loading a class aborts the whole
						// refresh as a KDBizException carrying the original message.
						throw new KDBizException(ex.getMessage());
					}

				}
			}
		}

		// 排序（按照类的简单名称）
		Object[] classInfosArray = classInfos.toArray();
	    // Sorted by simple name ignoring case, so the grid order does not depend on class path,
	    // jar or entry order.
	    Arrays.sort(classInfosArray, new Comparator<Object>() {
	        @Override
	        public int compare(Object o1, Object o2) {
	            String str1 = ((JSONObject) o1).getString(CLASSNAME);
	            String str2 = ((JSONObject) o2).getString(CLASSNAME);
	            return str1.compareToIgnoreCase(str2);
	        }
	    });
	    
	    classInfos = new JSONArray(Arrays.asList(classInfosArray));
		
		// 删除分录行数据
		this.getModel().deleteEntryData(ENTRYENTITY);
		// 动态创建分录行数据
		if(classInfos.size() > 0) {
			// The old rows are deleted first so that each refresh replaces the grid. The new rows
			// are created in one batch and filled by index in sorted order.
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, classInfos.size());
			for(int i = 0;i < classInfos.size();i++) {
				JSONObject classInfo = classInfos.getJSONObject(i);
				this.getModel().setValue(CLASSNAME, classInfo.getString(CLASSNAME),i);
				this.getModel().setValue(PACKAGENAME, classInfo.getString(PACKAGENAME),i);	
				this.getModel().setValue(DESCRIPTION, classInfo.getString(DESCRIPTION),i);	
				this.getModel().setValue(FULLNAME, classInfo.getString("classfullname"),i);	
			}
		}	
	    
	    
	    
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
				
		// A change to insertjar refreshes the grid and saves the new list for the script's
		// application. When the application has no record yet, one is created with a new id
		// generated for t_meta_apprefjar.
		if(KEY_INSERTJAR.equals(e.getProperty().getName())) {
			JSONArray appRefJars = new JSONArray();
			
			// An empty value leaves only the five fixed jars to scan, and the empty list is saved
			// for the application.
			String insertJar = this.getModel().getValue(KEY_INSERTJAR).toString();
			if(!StringUtils.isEmpty(insertJar)){
				String[] jars = insertJar.split(";");
				for(int i = 0;i < jars.length;i++ ) {
					appRefJars.add(jars[i]);
				}	
			}
			refreshClassInJar(appRefJars);
			
			String scriptId = (String)this.getView().getFormShowParameter().getCustomParam(SCRIPTID);
	        DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(scriptId, 
	        		"ide_pluginscript",
	                "bizappid");
	        
	        String bizAppId = scriptObject.getString(BIZAPPID);
			
			QFilter qfilter = new QFilter(BIZAPPID, "=", bizAppId);
			
			DynamicObject appRefJarObject = BusinessDataServiceHelper.loadSingle(BOS_DEVP_APPREFJAR,
					"jar", 
					new QFilter[]{qfilter});		
			
			if(appRefJarObject == null) {
				appRefJarObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_APPREFJAR);
				appRefJarObject.set("id", DB.genLongId("t_meta_apprefjar"));
				appRefJarObject.set(BIZAPPID, bizAppId);
			}
			appRefJarObject.set("jar", insertJar);
			
			SaveServiceHelper.save(new DynamicObject[]{appRefJarObject});	
		}
	}

	@Override
	public void click(EventObject e) {
		String key = ((Control) e.getSource()).getKey();
		
		switch (key) {
		case "confirm": {
			this.returnClickRowData();
			break;
		}
		case KEY_INSERTJAR: {
			// Opens the jar selection dialog; its result comes back through closedCallBack under
			// "insertcodejaraction".
			this.insertJar();

			break;
		}
		default:
			break;

		}		
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if(e.getReturnData() != null) {
           
			// Data returned under this action is written to insertjar and also split on ";" here
			// to refresh the grid.
			if("insertcodejaraction".equals(e.getActionId())) {
				
				this.getModel().setValue(KEY_INSERTJAR, e.getReturnData());
				
				String appRefJar = e.getReturnData().toString();			
				JSONArray appRefJars = new JSONArray();
				String[] jars = appRefJar.split(";");
				for (String jar : jars) {
					appRefJars.add(jar);
				}					
				refreshClassInJar(appRefJars);
			}
		}

	}
	
	private void insertJar() {
		
		FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_codejar");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "insertcodejaraction"));
        // Passes on the same script id that this form was opened with.
        parameter.setCustomParam("scriptid", this.getView().getFormShowParameter().getCustomParam(SCRIPTID));
        this.getView().showForm(parameter);      		
	}
	
	private void returnClickRowData() {
		
		AbstractGrid grid = ((AbstractGrid) this.getControl(ENTRYENTITY));

		int[] selectIndex = grid.getEntryState().getSelectedRows();
		// At least one row must be selected; otherwise a tip is shown and the form stays open.
		if (selectIndex.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行。", "InsertClassPlugin_0", "bos-devportal-plugin", new Object[0]));
			return;
		}
		
		String classes = "";
		
		//多选
		for(int i = 0;i < selectIndex.length;i++) {  
			
			// Rows with no full name are skipped, and the rest are joined with "&". For example,
			// rows holding "kd.a.Foo" and "kd.b.Bar" give "kd.a.Foo&kd.b.Bar", which is returned
			// under the key "classes".
			if(this.getModel().getValue(FULLNAME, selectIndex[i]) != null) {				
				if("".equals(classes)) {
					classes = this.getModel().getValue(FULLNAME, selectIndex[i]).toString();					
				}else {
					classes = classes + "&" + this.getModel().getValue(FULLNAME, selectIndex[i]);		
				}
			}
		}
			
		Map<String, Object> returnData = new HashMap<>();
		returnData.put("classes", classes);
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

}
