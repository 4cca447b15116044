/*
 * Contract for the script editor's AI commands: start one, stop one, and find the form's model
 * type; create returns KingScriptGPTServiceImpl.
 */
package kd.bos.devportal.script.npm.gpt;

import java.util.Map;

import kd.bos.form.IFormView;

public interface KingScriptGPTService {

    static KingScriptGPTService create() {
        return new KingScriptGPTServiceImpl();
    }

    void codeAction(IFormView formView, String key, Map<String, Object> param);

    void stopCodeAction(IFormView formView, Map<String, Object> param);

    String getModelType(IFormView formView);

}
