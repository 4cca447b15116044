// Stand-in for the platform's AppMetadata: an app's metadata as kept in the stand-in's metadata store.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private String bizCloudID;
    private String devType;
    private String inheritPath;
    private String masterId;
    private Long industryId;
    private String parentId;
    private String isv;
    private String version;
    private AppElement appElement = new AppElement();
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();
    private List<AppMenuElement> appMenus = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public Long getIndustryId() {
        return industryId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AppElement getAppElement() {
        return appElement;
    }

    public void setAppElement(AppElement appElement) {
        this.appElement = appElement;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public void setAppFunctionPackets(List<AppFunctionPacketElement> appFunctionPackets) {
        this.appFunctionPackets = appFunctionPackets;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus;
    }

    public void setIndustryId(Long industryId) {
        this.industryId = industryId;
    }

    /** The menus by id. */
    public java.util.Map<String, AppMenuElement> getMapMenus() {
        java.util.Map<String, AppMenuElement> menus = new java.util.LinkedHashMap<>();
        appMenus.forEach(menu -> menus.put(menu.getId(), menu));
        return menus;
    }

    /** The function groups by id. */
    public java.util.Map<String, AppFunctionPacketElement> getMapFuncs() {
        java.util.Map<String, AppFunctionPacketElement> funcs = new java.util.LinkedHashMap<>();
        appFunctionPackets.forEach(func -> funcs.put(func.getId(), func));
        return funcs;
    }
}
