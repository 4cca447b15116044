// Stand-in for the platform's PDMEntityMetadata: a data model, kept as the text it was built from.
package kd.bos.datamodel.metadata.pdm;

public class PDMEntityMetadata {
    private final String text;

    public PDMEntityMetadata(String text) {
        this.text = text;
    }
}
