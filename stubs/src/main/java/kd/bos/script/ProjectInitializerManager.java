// Stand-in for the platform's ProjectInitializerManager: hands out a script engine.
package kd.bos.script;

import kd.sdk.kingscript.engine.KingScriptEngine;

public class ProjectInitializerManager {
    public static KingScriptEngine getEngine(boolean debug) {
        return new KingScriptEngine();
    }
}
