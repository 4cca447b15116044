/*
 * Deprecated service that supplies neither a prompt number nor an agent tool, returning null for
 * each.
 */
package kd.bos.devportal.script.npm.gpt.service;

@Deprecated
public class MockGPTService extends AbstractGPTService {

    @Override
    protected String getGptPromptNumber() {
        return null;
    }

    @Override
    public Class getTool() {
        return null;
    }

}
