// Stand-in for the platform's MetadataDeployFile: a file handed to a custom metadata deploy service.
package kd.bos.service.metadata;

public class MetadataDeployFile {
    private byte[] contentBytes;
    private String fileName;

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
