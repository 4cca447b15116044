// Stand-in for the platform's BillTypeFile: a bill type's export file, its name and lines.
package kd.bos.servicehelper.billtype.entity;

import java.util.List;

public class BillTypeFile {
    private final String fileName;
    private final List<String> fileContent;

    public BillTypeFile(String fileName, List<String> fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}
