// Stand-in for the platform's TextField: a text field of design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityItem;

public class TextField extends EntityItem<TextProp> {
}
