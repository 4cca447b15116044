package kd.bos.devportal.business.hosting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;

/**
 * Git helpers: the remote's branches, the session key prefix of the git log-in, which deploy files stay out of git,
 * the deploy files of conversion, write-back and business rules, and writing a file into the working tree.
 */
public class GitOperationUtil {

    /**
     * The short names of the remote's branches, e.g. "master".
     */
    public static List<String> getBranchs(String url, String userName, String password) throws GitAPIException {
        List<String> branches = new ArrayList<>();
        for (Ref ref : Git.lsRemoteRepository().setRemote(url).setHeads(true)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).call()) {
            branches.add(ref.getName().substring(Constants.R_HEADS.length()));
        }
        return branches;
    }

    /**
     * The prefix of the current user's git session keys.
     */
    public static String getSessionByRequestContext() {
        RequestContext context = RequestContext.get();
        // For example, account 100 and user 7 give "100_7_". GitOperateHandler appends gitusername
        // and gitpassword to it.
        return context.getAccountId() + "_" + context.getUserId() + "_";
    }

    /**
     * A localized deploy file ("number.locale.ext") of a language other than zh_CN stays out of git.
     */
    public static boolean isIgnoreFile(String fileName) {
        // "bill.en_US.dym" has three parts with "en_US" next to last, so it stays out;
        // "bill.zh_CN.dym" and "bill.dym" go in. Any name with more than two parts counts, so
        // "a.b.dym" stays out as well.
        String[] parts = fileName.split("\\.");
        return parts.length > 2 && !"zh_CN".equals(parts[parts.length - 2]);
    }

    /**
     * The deploy files of the rules of a type (botp_cr, botp_wb, botp_bur), named number.cr, .wb or .bur.
     */
    public static List<DeployFile> getBotpDeployFiles(String type, JSONArray ruleIds) {
        // The text after the first underscore, e.g. "botp_wb" gives "wb". A type without an
        // underscore gives the whole type.
        String suffix = type.substring(type.indexOf('_') + 1);
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        List<DeployFile> files = new ArrayList<>();
        for (Object ruleId : ruleIds) {
            DeployMetadata rule = MetadataDao.readDeployMetadata(String.valueOf(ruleId));
            // Ids without deploy metadata are skipped, so fewer files than ids may come back.
            if (rule != null) {
                files.add(new DeployFile(rule.getNumber() + "." + suffix, serializer.serializeToString(rule, null)));
            }
        }
        return files;
    }

    /**
     * Writes the file into the folder, making the folder when it is missing.
     */
    public static void saveFile(String fileName, String content, String dirPath) {
        try {
            Path file = Paths.get(dirPath, fileName);
            Files.createDirectories(file.getParent());
            // A null content writes an empty file, and an existing file is overwritten.
            Files.write(file, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
