// Stand-in for the platform's Donothing: an operation that only raises its events.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
