package kd.bos.devportal.business.hosting;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;

import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.exception.KDBizException;

/**
 * Questions put to the SVN server.
 */
public class SvnOperationUtil {
	/**
	 * Whether a file exists at url in the newest revision.
	 */
	public static boolean isExitsFile(String url, String userName, String password) {
		try {
			// checkPath with revision -1 asks about the newest revision. A folder or a missing
			// path gives false, not an exception.
			return SVNCommonUtil.authSvn(url, userName, password).createRepository(SVNURL.parseURIEncoded(url), true)
					.checkPath("", -1) == SVNNodeKind.FILE;
		} catch (SVNException e) {
			// SVN errors, including a failed log-in in authSvn, reach the caller as a
			// KDBizException carrying only the message.
			throw new KDBizException(e.getMessage());
		}
	}
}
