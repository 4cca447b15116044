// Stand-in for the script SDK's CompileTool: the stand-in does not translate a script; it checks that its brackets and
// quotes pair up (else a ScriptException names the line) and gives the source back as the compiled script, with a
// source map naming the path and its line count.
package kd.sdk.kingscript.engine.compile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;

public class CompileTool {
    public static Map<String, CompileResult> compile(KingScriptEngine engine, Map<String, String> sources) {
        Map<String, CompileResult> results = new LinkedHashMap<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            String text = source.getValue() == null ? "" : source.getValue();
            check(source.getKey(), text);
            String map = "{\"version\":3,\"file\":\"" + source.getKey() + "\",\"lines\":" + text.split("\n", -1).length + "}";
            results.put(source.getKey(), new CompileResult(text, map));
        }
        return results;
    }

    private static void check(String path, String text) {
        Deque<Character> open = new ArrayDeque<>();
        int line = 1;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                line++;
            }
            if (quote != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
                i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i) - 1;
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                line += text.substring(i, end < 0 ? text.length() : end).split("\n", -1).length - 1;
                i = end < 0 ? text.length() : end + 1;
            } else if (c == '"' || c == '\'' || c == '`') {
                quote = c;
            } else if ("({[".indexOf(c) >= 0) {
                open.push(c);
            } else if (")}]".indexOf(c) >= 0) {
                if (open.isEmpty() || "({[".indexOf(open.pop()) != ")}]".indexOf(c)) {
                    throw new ScriptException(path + "(" + line + "): unexpected '" + c + "'");
                }
            }
        }
        if (quote != 0 || !open.isEmpty()) {
            throw new ScriptException(path + "(" + line + "): '" + (quote != 0 ? quote : open.peek()) + "' is not closed");
        }
    }
}
