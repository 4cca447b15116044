package kd.bos.devportal.git;

import java.io.File;
import java.util.regex.Matcher;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Git helpers for the forms: the metadata root below the working tree, and the diff form.
 */
public class GitUtil {

    /**
     * The metadata root as a path below the working tree with the platform's separator and a leading one, e.g.
     * "/app/main/metadata"; empty for a blank root.
     */
    public static String getMetadataRootPath(String gitRootPath) {
        if (StringUtils.isBlank(gitRootPath)) {
            return "";
        }
        // Quoted because a "\" separator would otherwise be read as an escape in replaceAll's
        // replacement text.
        String separator = Matcher.quoteReplacement(File.separator);
        // Both "\" and "/" become the platform separator. Example where it is "/": "app\main"
        // becomes "app/main", and then "/app/main".
        String path = gitRootPath.replaceAll("\\\\", separator).replaceAll("/", separator);
        // The leading separator is added only when missing, so it is never doubled.
        return path.startsWith(File.separator) ? path : File.separator + path;
    }

    /**
     * Makes the parameter open the diff form (bos_devp_gitdiff) on the context; the form returns "true" once it has
     * saved a merged file into the working tree.
     */
    public static void showDiff(GitDiffContext context, FormShowParameter parameter) {
        parameter.setFormId("bos_devp_gitdiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("gitDiffContext", SerializationUtils.toJsonString(context));
    }
}
