// Stand-in for the platform's IUpgradeService: a service the upgrade runs after a version's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
