/*
 * Shared setup for the script form tests. host() returns a stub Host logged in as user 1 under ISV
 * myisv, with two apps, their clouds and bizapp rows, bill form f1 tied to unit u1 of app1, and a
 * template script record. register drives the registration form to create MyScript and leaves the
 * editor view open; script finds a record by class path. Tests call host() first, since register
 * needs its seeded app, form and template.
 */
package kd.bos.devportal.script.npm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

/** A host with two apps of the developer's ISV, a bill page of the first in unit u1, and the bill script template. */
public final class ScriptFixture {
    /**
     * The class path register produces from cloud number demo_cloud, app number DemoApp and script
     * number MyScript, the last two in lower case.
     */
    public static final String CLASS_NAME = "@cosmic/demo_cloud/demoapp/myscript.ts";
    /**
     * The body the seeded template holds; a registered script's source ends with it after the
     * author header.
     */
    public static final String TEMPLATE = "export class BillPlugin {\n  afterBindData(e) {\n  }\n}\n";

    public static Host host() {
        Host host = new Host();
        host.run("user 1 alice");
        host.run("isv myisv");
        host.run("meta app {\"id\":\"app1\",\"number\":\"DemoApp\",\"name\":\"Demo App\",\"bizCloudID\":\"c1\",\"isv\":\"myisv\",\"devType\":\"0\","
                + "\"appFunctionPackets\":[{\"id\":\"u1\",\"name\":\"Unit One\"}]}");
        host.run("meta app {\"id\":\"app2\",\"number\":\"OtherApp\",\"name\":\"Other App\",\"bizCloudID\":\"c2\",\"isv\":\"myisv\",\"devType\":\"0\","
                + "\"appFunctionPackets\":[{\"id\":\"u3\",\"name\":\"Unit Three\"}]}");
        host.run("data bos_devportal_bizcloud {\"id\":\"c1\",\"number\":\"demo_cloud\"}");
        host.run("data bos_devportal_bizcloud {\"id\":\"c2\",\"number\":\"other_cloud\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app1\",\"number\":\"DemoApp\"}");
        host.run("data bos_devportal_bizapp {\"id\":\"app2\",\"number\":\"OtherApp\"}");
        // Model type BillFormModel, together with unitrelform r1, lets registration find the bill
        // page's template and its unit.
        host.run("data bos_formmeta {\"id\":\"f1\",\"number\":\"demo_bill\",\"bizappid\":\"app1\",\"modeltype\":\"BillFormModel\"}");
        host.run("data bos_devportal_unitrelform {\"id\":\"r1\",\"form\":\"f1\",\"bizunit\":\"u1\",\"bizapp\":\"app1\"}");
        // The template's newlines are turned back into escapes, because the data command takes
        // JSON, whose strings may not hold raw newlines.
        host.run("data ide_pluginscript {\"id\":\"rnry3Wse\",\"txt_scriptnumber\":\"billtpl\",\"classname\":\"@cosmic/bos/bos/billtpl.ts\","
                + "\"isv\":\"kingdee\",\"modifydate\":\"2024-01-01 10:00:00\",\"txt_scriptcontext_tag\":\"" + TEMPLATE.replace("\n", "\\n") + "\"}");
        return host;
    }

    /** Registers script MyScript for the bill page; the editor is left open on it. Returns what the click printed. */
    public static String register(Host host) {
        host.run("open bos_devp_registerscript {\"bizappid\":\"app1\",\"bizpagenumber\":\"demo_bill\",\"modelType\":\"BillFormModel\"}");
        host.run("set scriptnumber \"MyScript\"");
        host.run("set scriptname \"My script\"");
        // The output of OK includes the form-opened line of the editor, which tests search for the
        // new key.
        return host.run("click ok");
    }

    public static DynamicObject script(Host host, String className) {
        // No sort order is given; the first match is returned, or null when none matches.
        List<DynamicObject> found = host.store().find("ide_pluginscript", new QFilter[] {new QFilter("classname", "=", className)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    private ScriptFixture() {
    }
}
