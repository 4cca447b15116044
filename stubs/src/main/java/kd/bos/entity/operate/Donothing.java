// Stand-in for the platform's Donothing: an operation that only raises its events.
package kd.bos.entity.operate;

public class Donothing {
    private final String operateKey;

    public Donothing(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
