package kd.bos.devportal.script.plugin;

import kd.bos.script.annotations.KSObject;

/** A class scripts may use, packed into a jar by InsertClassPluginTest. */
@KSObject(description = "Demo helper")
public class DemoScriptHelper {
}
