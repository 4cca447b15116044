// Stand-in for the platform's DeployScriptBinder: the binder of script deploy files; its class path holds the system
// entities (/SystemEntity/...).
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class DeployScriptBinder extends DcBinder {
}
