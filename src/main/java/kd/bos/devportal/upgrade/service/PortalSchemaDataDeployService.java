package kd.bos.devportal.upgrade.service;

/** The configuration-data service for app-workbench (portal) schemes. */
public abstract class PortalSchemaDataDeployService implements ConfDeployService {
}
