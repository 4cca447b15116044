/*
 * Checks, during a metadata merge, that each menu and each function-packet group in the incoming
 * app metadata still has a parent. check creates one CheckItem and passes it first through
 * checkMenu and then through checkFunction, and both write into that same item. When an element is
 * orphaned, its status is set to false and one line per orphan is appended to its detail. A parent
 * counts as present if it is in the incoming element maps, if it is the incoming app element
 * itself, or, through checkParentMenu and checkParentFunc, if it exists in the old metadata.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetadataCheck implements MergeCheck{

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	@Override
	public List<CheckItem> check(AppMetadata appMetadata, AppMetadata oldAppMetadata) {
		// Both checks share this single item, so the returned list always holds exactly one entry,
		// and its detail lists the menu lines before the group lines.
		List<CheckItem> checkItems = new ArrayList<>(1);
		CheckItem item = new CheckItem();
		item.setName(ResManager.loadKDString("父子关系完整性", "DefaultCheck_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		item.setDescription(ResManager.loadKDString("父子关系完整性检查，如父级菜单被删除，子级菜单还存在", "AppMetadataCheck_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		checkMenu(item, appMetadata, oldAppMetadata);
		checkFunction(item, appMetadata, oldAppMetadata);
		checkItems.add(item);
		return checkItems;
	}

	private void checkMenu(CheckItem item, AppMetadata appMetadata, AppMetadata oldAppMetadata) {
		List<AppMenuElement> appMenus = appMetadata.getAppMenus();
		Map<String, AppMenuElement> mapMenus = appMetadata.getMapMenus();
		for (AppMenuElement element : appMenus) {
			if(StringUtils.isNotBlank(element.getParentId())){
				String parentId = element.getParentId();
				AppMenuElement parentMenu = mapMenus.get(parentId);
				if(parentMenu == null){
					String id = appMetadata.getAppElement().getId();
					// A parent id equal to the app's own id marks a top-level entry. When the app
					// id is null, the whole branch is skipped and nothing is reported for this
					// element.
					if(id != null && !id.equals(parentId)){
						if(!checkParentMenu(parentId, oldAppMetadata)){
							String name = element.getName().getLocaleValue();
							item.setStatus(false);
							String info = String.format(ResManager.loadKDString("菜单“%1$s”（%2$s）的父级菜单不存在。%3$s", "AppMetadataCheck_1",
									BOS_DEVPORTAL_PLUGIN, new Object[0]), name, element.getNumber(), "\r\n");
							// The message is appended rather than overwritten, so several orphans
							// produce one CRLF-terminated line each. The blank test keeps a null
							// or blank detail from prefixing the first line.
							String detail = item.getDetail();
							if(StringUtils.isNotBlank(detail)){
								detail = detail + info;
							}else{
								detail = info;
							}
							item.setDetail(detail);
						}
					}
				}
			}
		}
	}
	
	private void checkFunction(CheckItem item, AppMetadata appMetadata, AppMetadata oldAppMetadata) {
		List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
		Map<String, AppFunctionPacketElement> mapFunctions = appMetadata.getMapFuncs();
		// The rule is the same as in checkMenu, applied to function packets and reported with the
		// group message.
		for (AppFunctionPacketElement element : functionPackets) {
			if(StringUtils.isNotBlank(element.getParentId())){
				String parentId = element.getParentId();
				AppFunctionPacketElement parentFunc = mapFunctions.get(parentId);
				if(parentFunc == null){
					String id = appMetadata.getAppElement().getId();
					if(id != null && !id.equals(parentId)){
						if(!checkParentFunc(parentId, oldAppMetadata)){
							String name = element.getName().getLocaleValue();
							item.setStatus(false);
							String info = String.format(ResManager.loadKDString("分组“%1$s”（%2$s）的父级分组不存在。%3$s", "AppMetadataCheck_2",
									BOS_DEVPORTAL_PLUGIN, new Object[0]), name, element.getNumber(), "\r\n");
							String detail = item.getDetail();
							if(StringUtils.isNotBlank(detail)){
								detail = detail + info;
							}else{
								detail = info;
							}
							item.setDetail(detail);
						}
					}
				}
			}
		}
	}
	
	private boolean checkParentMenu(String parentId, AppMetadata oldAppMetadata) {
		// Without old metadata there is no fallback, so any parent missing from the new maps is
		// reported.
		if(oldAppMetadata == null){
			return false;
		}
		Map<String, AppMenuElement> mapMenus = oldAppMetadata.getMapMenus();
		AppMenuElement element = mapMenus.get(parentId);
		if(element != null){
			return true;
		}
		// The old root app id also counts as a valid parent, which mirrors the new-app test in the
		// callers.
		String id = oldAppMetadata.getAppElement().getId();
		if(id != null && id.equals(parentId))
			return true;
		return false;
	}
	
	private boolean checkParentFunc(String parentId, AppMetadata oldAppMetadata) {
		if(oldAppMetadata == null){
			return false;
		}
		Map<String, AppFunctionPacketElement> mapFunctions = oldAppMetadata.getMapFuncs();
		AppFunctionPacketElement element = mapFunctions.get(parentId);
		if(element != null){
			return true;
		}
		String id = oldAppMetadata.getAppElement().getId();
		if(id != null && id.equals(parentId))
			return true;
		return false;
	}
}
