// Stand-in for the platform's AbstractDeployEntity: something of the schedule service that a package deploys.
package kd.bos.schedule.dataentity;

public abstract class AbstractDeployEntity {
}
