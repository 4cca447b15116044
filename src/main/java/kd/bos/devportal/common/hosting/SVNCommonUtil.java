package kd.bos.devportal.common.hosting;

import java.io.OutputStream;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import kd.bos.exception.KDBizException;

/**
 * SVN client calls shared by the SVN history forms: log in, read a file's log, read a file at a revision.
 */
public class SVNCommonUtil {
	static {
		// Registers the http(s), svn and file repository schemes once, when the class loads.
		// Without this, createRepository cannot open URLs of those schemes.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * A client logged in with these credentials; the connection to the repository at url is tried once.
	 */
	public static SVNClientManager authSvn(String url, String userName, String password) {
		// Read-only default options. A null password stays null rather than becoming an empty char
		// array.
		SVNClientManager clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				SVNWCUtil.createDefaultAuthenticationManager(userName, password == null ? null : password.toCharArray()));
		try {
			// Fails early on a wrong URL or wrong credentials, so callers get a KDBizException
			// before any real request.
			clientManager.createRepository(SVNURL.parseURIEncoded(url), true).testConnection();
		} catch (SVNException e) {
			throw new KDBizException(e.getMessage());
		}
		return clientManager;
	}

	/**
	 * The whole log of url (or of paths under it), from the newest revision down, handed entry by entry to handler.
	 */
	public static void doLog(SVNClientManager clientManager, String userName, String password, String url,
			String[] paths, ISVNLogEntryHandler handler) {
		// The given client's credentials are replaced before every log call, so the log is read as
		// this user.
		clientManager.setAuthenticationManager(
				SVNWCUtil.createDefaultAuthenticationManager(userName, password == null ? null : password.toCharArray()));
		try {
			// Peg revision HEAD, range HEAD down to 0, so entries arrive newest first. stopOnCopy
			// and discoverChangedPaths are false, so history crosses copies and entries carry no
			// changed paths. A limit of 0 means no limit.
			clientManager.getLogClient().doLog(SVNURL.parseURIEncoded(url), paths, SVNRevision.HEAD, SVNRevision.HEAD,
					SVNRevision.create(0), false, false, 0, handler);
		} catch (SVNException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Writes the content of the file at url, as it was at revision, to output.
	 */
	public static void doGetFileContent(SVNClientManager clientManager, SVNRevision revision, String url,
			OutputStream output) {
		try {
			// The revision is both peg and operative revision. Keywords are not expanded, so the
			// bytes are as committed. output is left open for the caller.
			clientManager.getWCClient().doGetFileContents(SVNURL.parseURIEncoded(url), revision, revision, false,
					output);
		} catch (SVNException e) {
			throw new KDBizException(e.getMessage());
		}
	}
}
