// Stand-in for the platform's AppElement: the app's own entry in its metadata.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppElement {
    private String id;
    private String number;
    private LocaleString name;
    private String dbRoute;
    private String deployStatus;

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

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDeployStatus() {
        return deployStatus;
    }

    public void setDeployStatus(String deployStatus) {
        this.deployStatus = deployStatus;
    }

    private String allUserApp;

    public String getAllUserApp() {
        return allUserApp;
    }

    public void setAllUserApp(String allUserApp) {
        this.allUserApp = allUserApp;
    }
}
