// Stand-in for the platform's TempFileCache: files written under target/host-files/<n>/<name> (n counts the files of
// this run, so a command file knows a file's URL in advance; an earlier run's file of that name is replaced).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.stub.Host;

public class TempFileCache {
    private static final Path ROOT = Paths.get("target", "host-files");
    private static final String PREFIX = "tempfile/download.do?id=";
    private static final AtomicLong COUNT = new AtomicLong();

    /**
     * The timeout is ignored and files stay, while the platform expires them.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = COUNT.incrementAndGet() + "/" + name;
        Path file = ROOT.resolve(id);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host.current().print("file written: " + file);
        return PREFIX + id;
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(ROOT.resolve(url.substring(url.indexOf(PREFIX) + PREFIX.length())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
