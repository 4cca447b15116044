// Stand-in for the platform's DeployMetadataBinder.
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class DeployMetadataBinder extends DcBinder {
}
