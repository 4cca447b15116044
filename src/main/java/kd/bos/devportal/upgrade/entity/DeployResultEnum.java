package kd.bos.devportal.upgrade.entity;

/**
 * The outcome of deploying one file of a package, or of a group of files (a patch, a dm zip): a failure outweighs a
 * warning, a warning a success.
 */
public enum DeployResultEnum {
    /**
     * The codes are what DeployResultInfo stores as its result string.
     */
    SUCCESS("success"), WARN("warn"), FAIL("fail");

    private final String code;

    DeployResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
