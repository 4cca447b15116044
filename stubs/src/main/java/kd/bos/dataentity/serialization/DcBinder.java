// Stand-in for the platform's DcBinder: what a serializer binds with; here only its language.
package kd.bos.dataentity.serialization;

public class DcBinder {
    private String lcId;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
