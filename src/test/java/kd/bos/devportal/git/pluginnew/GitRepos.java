package kd.bos.devportal.git.pluginnew;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.api.Git;

import com.alibaba.fastjson.JSON;

/** A bare repository as the remote (file:// URL) and a clone of it as the personal repository, in a folder. */
final class GitRepos {
    final Path dir;
    final Path personal;
    final String url;

    /**
     * A seed commit is pushed so that master exists on the remote. Without it, clones would have
     * no branch to check out and login would reject the branch.
     */
    GitRepos(Path dir) throws Exception {
        this.dir = dir;
        Path remote = dir.resolve("remote.git");
        Git.init().setBare(true).setInitialBranch("master").setDirectory(remote.toFile()).call().close();
        url = "file://" + remote.toAbsolutePath();
        personal = dir.resolve("personal");
        try (Git git = Git.cloneRepository().setURI(url).setDirectory(personal.toFile()).call()) {
            Files.writeString(personal.resolve("README.md"), "demo\n");
            git.add().addFilepattern("README.md").call();
            git.commit().setMessage("init").setAuthor("admin", "").setCommitter("admin", "").call();
            git.push().call();
        }
    }

    /** The JSON of a git context on the personal repository, metadata root demoapp/main/metadata. */
    String context(String type, String id, String... more) {
        // Insertion order is kept so the same arguments always give the same string. Tests compare
        // these strings directly.
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("type", type);
        context.put("id", id);
        context.put("personalGitRepository", personal.toString());
        context.put("gitRootPath", "/demoapp/main/metadata");
        context.put("gitBranch", "master");
        context.put("bizAppId", "app1");
        context.put("bizUnitId", "u1");
        context.put("userName", "alice");
        // Extra entries come as key/value pairs. Each value is JSON text, so "true" becomes a
        // boolean. A key without a value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            context.put(more[i], JSON.parse(more[i + 1]));
        }
        return JSON.toJSONString(context);
    }

    /** The custom params that open a form on the context. */
    String params(String context) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("gitContext", context);
        params.put("personalgitrepository", personal.toString());
        params.put("giturl", url);
        params.put("gitbranch", "master");
        return JSON.toJSONString(params);
    }

    String read(String pathInPersonal) throws Exception {
        return new String(Files.readAllBytes(personal.resolve(pathInPersonal)), StandardCharsets.UTF_8);
    }

    /** What the form returned to its parent, from the runner's output. */
    static Object returned(String out) {
        // The first returned line wins. null means the form returned nothing.
        for (String line : out.split("\n")) {
            if (line.startsWith("returned to parent: ")) {
                return JSON.parse(line.substring("returned to parent: ".length()));
            }
        }
        return null;
    }
}
