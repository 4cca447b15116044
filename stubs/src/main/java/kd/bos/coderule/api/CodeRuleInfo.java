// Stand-in for the platform's CodeRuleInfo: a code rule's id and name.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String id;
    private final String name;

    public CodeRuleInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
