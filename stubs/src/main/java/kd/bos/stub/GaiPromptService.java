// The stand-in's AI prompt service (cloud "ai", app "gai"): the outside model that answers a prompt. syncCall names a
// script from its code: the first name the code declares gives the number (kebab case, as a model writes it) and the
// name; the description lists what the code declares.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

public class GaiPromptService {
    private static final Pattern DECLARATION = Pattern.compile("\\b(?:class|interface|function|enum|const|let|var)\\s+([A-Za-z_$][\\w$]*)");

    /**
     * promptId is ignored here and no model is called, so the same code always gets the same
     * answer.
     */
    public static Map<String, Object> syncCall(Long promptId, String input, Map<String, String> varParams) {
        String code = varParams.get("full_script_code") == null ? input : varParams.get("full_script_code");
        List<String> declared = new ArrayList<>();
        Matcher matcher = DECLARATION.matcher(code);
        while (matcher.find()) {
            declared.add(matcher.group(1));
        }
        String[] words = (declared.isEmpty() ? "script" : declared.get(0)).split("(?<=[a-z0-9])(?=[A-Z])");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        JSONObject answer = new JSONObject(true);
        answer.put("number", String.join("-", words).toLowerCase());
        answer.put("name", name.toString());
        answer.put("desc", (varParams.get("model_type") == null ? "Script" : varParams.get("model_type") + " script")
                + " of " + code.split("\n").length + " line(s) declaring " + (declared.isEmpty() ? "nothing" : String.join(", ", declared)));
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", answer.toJSONString());
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
