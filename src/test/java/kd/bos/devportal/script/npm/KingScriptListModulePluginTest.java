/*
 * Checks listModuleExports. For each requested module path, written without the .ts suffix, the
 * editor receives the names that the script's source exports, covering both named and default
 * exports and leaving out declarations that are not exported. An unknown module produces a tip
 * carrying the engine's error and an empty string argument.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class KingScriptListModulePluginTest {
    private final Host host = ScriptFixture.host();

    @Test
    void answersWithTheExportsOfTheModules() {
        host.run("data ide_pluginscript {\"id\":\"lib1\",\"classname\":\"@cosmic/demo_cloud/demoapp/util.ts\","
                + "\"txt_scriptcontext_tag\":\"export function sum(a, b) { return a + b; }\\nconst hidden = 1;\\nexport default class Helper {}\"}");
        ScriptFixture.register(host);
        // The answer is one JSON string that maps each module to its export names: util gives sum
        // and Helper, and hidden is absent because it is not exported.
        assertEquals("control method: kingscripteditap.setModuleExports [\"{\\\"@cosmic/demo_cloud/demoapp/util\\\":[\\\"sum\\\",\\\"Helper\\\"],"
                + "\\\"" + ScriptFixture.CLASS_NAME + "\\\":[\\\"BillPlugin\\\"]}\"]\n",
                host.run("action kingscripteditap listModuleExports {\"modules\":[\"@cosmic/demo_cloud/demoapp/util\",\"" + ScriptFixture.CLASS_NAME + "\"]}"));
        assertEquals("tip: 脚本引擎获取失败:Cannot find module 'nothere'\ncontrol method: kingscripteditap.setModuleExports [\"\"]\n",
                host.run("action kingscripteditap listModuleExports {\"modules\":[\"nothere\"]}"));
    }
}
