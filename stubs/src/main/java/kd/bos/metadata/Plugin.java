// Stand-in for the platform's metadata Plugin: a plug-in registered on a form or an operation.
package kd.bos.metadata;

public class Plugin {
    private String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
