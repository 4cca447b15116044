package kd.bos.devportal.upgrade.service;

/** The configuration-data service for background schedules. */
public abstract class ScheduleDataDeployService implements ConfDeployService {
}
