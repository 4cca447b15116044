package kd.bos.devportal.upgrade.service;

/** The configuration-data service for permission items. */
public abstract class PermItemDataDeployService implements ConfDeployService {
}
