// Stand-in for the platform's PDMEntityMetaBuilder: builds a data model from its deploy text.
package kd.bos.datamodel.metadata.dao;

import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;

public class PDMEntityMetaBuilder {
    public static PDMEntityMetadata buildPDMEntityMetadata(String text) {
        return new PDMEntityMetadata(text);
    }
}
