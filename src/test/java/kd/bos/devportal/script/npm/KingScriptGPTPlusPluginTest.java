/*
 * Tests the GPT assistant of the script editor on the ide_register_ts_plugin form, on a host
 * prepared by ScriptFixture. Each Host.run output is parsed line by line. A line that begins with
 * the editor's sendEditorGptData call carries a JSON array whose first element is one streamed
 * message, and each message must pair with one push to session-1. The tests cover automatic naming
 * and its preconditions, the six assistant actions, the explain follow-up and the ten-entry
 * linked-question list. They also check how failures end a stream, the editor config read from the
 * script library tables, and stopping an answer by its cid.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.devportal.script.npm.gpt.process.GPTCache;
import kd.bos.form.IPageCache;
import kd.bos.stub.Host;

class KingScriptGPTPlusPluginTest {
    /**
     * The trailing space is part of the prefix, so what follows it is exactly the JSON array.
     */
    private static final String SEND = "control method: kingscripteditap.sendEditorGptData ";
    private final Host host = ScriptFixture.host();

    /** The editor on a new script of the bill page, the assistant switched on. */
    private void openEditor(String extraParams) {
        // The switch must be on before the form opens; the form shows the naming control only when
        // it is on.
        host.run("prop kingscript.editor.gpt.enable true");
        // extraParams is pasted inside the JSON object, so a non-empty value must begin with a
        // comma.
        host.run("open ide_register_ts_plugin {\"bizappid\":\"app1\",\"bizpagenumber\":\"demo_bill\",\"modelType\":\"BillFormModel\"" + extraParams + "}");
    }

    /** The messages the editor received (sendEditorGptData), each also pushed to the session. */
    private static List<JSONObject> received(String out) {
        List<JSONObject> messages = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith(SEND)) {
                messages.add(JSON.parseArray(line.substring(SEND.length())).getJSONObject(0));
            }
        }
        // Counts push lines by splitting on the marker with limit -1, which keeps trailing empty
        // pieces, so pieces minus one equals occurrences. For example, "a pushed (Session
        // session-1) b pushed (Session session-1)" splits into three pieces, which gives two
        // pushes.
        assertEquals(messages.size(), out.split("pushed \\(Session session-1\\)", -1).length - 1, out);
        return messages;
    }

    /** The answer streamed in several chunks, numbered from 1, then the end marker. */
    private static String answer(String out) {
        List<JSONObject> messages = received(out);
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.get(i);
            // seqNo runs 1, 2, 3 without gaps, and only the last message has isEnd set.
            assertEquals(i + 1, message.getIntValue("seqNo"), out);
            assertEquals(i == messages.size() - 1, message.getBooleanValue("isEnd"), out);
            answer.append(message.getString("data"));
        }
        // More than two messages means the answer came in at least two chunks besides the end
        // marker.
        assertTrue(messages.size() > 2, out);
        return answer.toString();
    }

    @Test
    void namesTheScriptFromItsCode() {
        // A gai_prompt record numbered kingscript_code_naming is required; without it the naming
        // click only shows a tip.
        host.run("data gai_prompt {\"id\":1001,\"number\":\"kingscript_code_naming\"}");
        openEditor("");
        assertTrue(host.view().isVisible("autogenerate"));
        // A click on the editor's initial code prints nothing and fills the number and name with
        // bill_plugin and Bill Plugin.
        assertEquals("", host.run("click autogenerate"));
        assertEquals("bill_plugin Bill Plugin", host.view().getModel().getValue("scriptnumber") + " " + host.view().getModel().getValue("scriptname"));
        // The escaped \n gives two code lines. The number is the class name in snake case, the
        // name is that class name split into words, and the description counts the lines and lists
        // the declared names.
        host.run("set kingscripteditap \"export class SalesOrderAudit {}\\nfunction checkAmount(a) { return a > 0; }\"");
        host.run("click autogeneratelabel");
        assertEquals("sales_order_audit", host.view().getModel().getValue("scriptnumber"));
        assertEquals("Sales Order Audit", host.view().getModel().getValue("scriptname"));
        assertEquals("BillFormModel script of 2 line(s) declaring SalesOrderAudit, checkAmount", host.view().getModel().getValue("description"));
    }

    @Test
    void namingNeedsCodeAPromptRecordAndTheSwitch() {
        openEditor("");
        // Without the prompt record the icon shows a tip and leaves the script number empty.
        assertEquals("tip: 请配置相应的GPT提示。\n", host.run("click autogenerateicon"));
        assertEquals("", host.view().getModel().getValue("scriptnumber"));
        host.run("data gai_prompt {\"id\":1001,\"number\":\"kingscript_code_naming\"}");
        host.run("set kingscripteditap \"\"");
        // With the prompt present but empty code, a different tip asks for code first.
        assertEquals("tip: 脚本为空，请先编写代码。\n", host.run("click autogenerate"));
        host.run("prop kingscript.editor.gpt.enable false");
        // Reopened with the switch off, the naming control is hidden.
        host.run("open ide_register_ts_plugin {\"bizappid\":\"app1\",\"bizpagenumber\":\"demo_bill\"}");
        assertFalse(host.view().isVisible("autogenerate"));
    }

    @Test
    void eachAssistantActionStreamsItsAnswerIntoTheEditor() {
        openEditor("");
        // Each action id is paired with the label its answer begins with; every answer is "label:
        // question".
        String[][] actions = {{"kingscript_code_gen", "Code Gen"}, {"kingscript_comment_gen", "Comment Gen"},
            {"kingscript_code_explain", "Code Explain"}, {"kingscript_code_optimize", "Code Optimize"},
            {"kingscript_code_completion", "Code Completion"}, {"kingscript_code_knowledgeQA", "Dev QA"}};
        for (String[] action : actions) {
            String question = "sum of the " + action[0] + " amounts";
            String out = host.run("action kingscripteditap " + action[0] + " {\"cid\":\"" + action[0] + "\",\"content\":\"" + question + "\"}");
            assertEquals(action[1] + ": " + question, answer(out));
            // Every streamed message echoes the cid sent with the request.
            assertTrue(received(out).stream().allMatch(m -> action[0].equals(m.getString("cid"))), out);
            assertEquals(question, host.view().getPageCache().get("question_" + action[0]));
        }
        IPageCache cache = host.view().getPageCache();
        // question_linked holds one entry per question asked, six here.
        assertEquals(6, JSON.parseArray(cache.get("question_linked")).size());
        assertEquals("Dev QA: sum of the kingscript_code_knowledgeQA amounts", cache.get("answer_kingscript_code_knowledgeQA"));
    }

    @Test
    void explainFollowUpAsksItsAgentAboutTheLastRealQuestionAndLinkedQuestionsKeepTen() {
        openEditor("");
        for (int i = 1; i <= 11; i++) {
            host.run("action kingscripteditap kingscript_code_explain {\"cid\":\"e" + i + "\",\"content\":\"what does step " + i + " do\"}");
        }
        // The follow-up content is a fixed phrase rather than a real question, and it goes to its
        // own agent with the last real question as input.
        String out = host.run("action kingscripteditap kingscript_code_explain {\"cid\":\"f1\",\"content\":\"代码测试建议\"}");
        // the follow-up's own agent answers, in one piece
        List<JSONObject> messages = received(out);
        // The agent's whole answer comes in message 0, and message 1 is the end marker.
        assertEquals("./code_explain_for_test_recommendations.json: what does step 11 do", messages.get(0).getString("data"));
        assertTrue(messages.get(1).getBooleanValue("isEnd"), out);
        List<String> linked = JSON.parseArray(host.view().getPageCache().get("question_linked"), String.class);
        // The list is capped at ten and drops the oldest, so its first entry is step 3 and its
        // last is step 11.
        assertEquals(10, linked.size());
        assertEquals("what does step 3 do", linked.get(0));
        assertEquals("what does step 11 do", linked.get(9));
    }

    @Test
    void aFailingAnswerEndsTheStreamAndShowsATip() {
        openEditor("");
        // A blank question fails: one message with empty data, seqNo 1 and isEnd true, then a tip
        // naming the action.
        String out = host.run("action kingscripteditap kingscript_code_knowledgeQA {\"cid\":\"q1\",\"content\":\" \"}");
        List<JSONObject> messages = received(out);
        assertEquals(1, messages.size());
        assertEquals(JSON.parseObject("{\"cid\":\"q1\",\"data\":\"\",\"isEnd\":true,\"seqNo\":1,\"tips\":[]}"), messages.get(0));
        assertTrue(out.endsWith("tip: Dev QA: empty question\n"), out);
        // With no content at all the single end message carries seqNo -1.
        out = host.run("action kingscripteditap kingscript_code_gen {\"cid\":\"q2\"}");
        messages = received(out);
        assertEquals(JSON.parseObject("{\"cid\":\"q2\",\"data\":\"\",\"isEnd\":true,\"seqNo\":-1,\"tips\":[]}"), messages.get(0));
        assertTrue(out.contains("tip: "), out);
        // No question succeeded, so no linked-question list was cached.
        assertNull(host.view().getPageCache().get("question_linked"));
    }

    @Test
    void editorAssistantConfigComesFromTheScriptLibrary() {
        String locale = RequestContext.get().getLang().toString();
        // Library rows 1 and 2 share a third value of '2', while row 3 has '3'. Names come in the
        // request locale, plus one other language.
        host.run("sql insert into t_bas_kingscriptlib values (1, 2, '2'), (2, 1, '2'), (3, 1, '3')");
        host.run("sql insert into t_bas_kingscriptlib_l values ('p1', 1, '" + locale + "', 'show a tip'), ('p2', 2, '" + locale
                + "', 'set a field'), ('p3', 3, '" + locale + "', 'fill the list'), ('p4', 1, 'xx_YY', 'other language')");
        openEditor("");
        // Only rows 1 and 2 appear, in the current locale, with row 2 (second value 1) listed
        // before row 1 (second value 2). Row 3 and the other-language name are left out.
        assertEquals("control method: kingscripteditap.setCodeEditorGptConfig [[{\"gptEnable\":true,\"codeGenTips\":"
                + "[{\"tips\":\"set a field\",\"id\":2},{\"tips\":\"show a tip\",\"id\":1}]}]]\n",
                host.run("action kingscripteditap getCodeEditorGptConfig {}"));
        // A view-only editor reports the assistant as disabled.
        openEditor(",\"isOnlyViewEditor\":true");
        assertTrue(host.run("action kingscripteditap getCodeEditorGptConfig {}").contains("\"gptEnable\":false"));
    }

    @Test
    void stopMarksTheAnswerOfItsCidStopped() {
        openEditor("");
        host.run("action kingscripteditap kingscript_code_gen {\"cid\":\"s1\",\"content\":\"make a tip\"}");
        // A running answer marks its cid active in GPTCache.
        assertTrue(GPTCache.searchByCid("s1").getPageInfo().isCidStatus());
        assertEquals("", host.run("action kingscripteditap kingscript_code_stopAIAnswer {\"cid\":\"s1\"}"));
        GPTCache.TaskPageInfo info = GPTCache.searchByCid("s1").getPageInfo();
        // Stopping prints nothing, keeps the cid, action and page id, and only clears the status.
        assertEquals("s1 kingscript_code_gen " + host.view().getPageId() + " false",
                info.getCid() + " " + info.getAction() + " " + info.getPageId() + " " + info.isCidStatus());
    }
}
