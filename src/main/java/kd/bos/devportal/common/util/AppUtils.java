package kd.bos.devportal.common.util;

public class AppUtils {

    /**
     * The key under which a session keeps the SVN log-in (JSON with username and encoded password) for svnPath.
     */
    public static String getSessionKey(String svnPath, String sessionId) {
        return sessionId + "_svn_" + svnPath;
    }
}
