// Stand-in for the platform's MetadataWriter: turns metadata into its design rows; here the name row of each language.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.metadata.form.DesignFormMetaL;

public class MetadataWriter {
    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metas) {
        List<AbstractDesignMeta> rows = new ArrayList<>();
        for (AbstractMetadata meta : metas) {
            String name = meta.getName() == null ? null : meta.getName().getLocaleValue();
            if ("AppModel".equals(modelType)) {
                DesignAppMetaL row = new DesignAppMetaL();
                row.setId(meta.getId());
                row.setLocaleId("zh_CN");
                row.setName(name);
                rows.add(row);
            } else {
                DesignFormMetaL row = new DesignFormMetaL();
                row.setId(meta.getId());
                row.setLocaleId("zh_CN");
                row.setName(name);
                rows.add(row);
            }
        }
        return rows;
    }
}
