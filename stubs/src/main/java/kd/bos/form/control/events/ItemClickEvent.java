// Stand-in for the platform's ItemClickEvent: a toolbar item was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private String operationKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
