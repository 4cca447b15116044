package kd.bos.devportal.upgrade.service;

/** The configuration-data service for code rules. */
public abstract class CodeRuleDataDeployService implements ConfDeployService {
}
