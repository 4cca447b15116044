/*
 * Holds one streamed piece of an AI answer for the editor: the command's cache cid, its place in
 * the typing sequence, the text, an end flag and tips.
 */
package kd.bos.devportal.script.npm.gpt;

import java.util.Collections;
import java.util.List;

public class ScriptGPTJson {
	
	/**
	 * 构建失败结果对象
	 */
	public static ScriptGPTJson failObject(String cid){
		// A failure ends the stream at once: sequence -1, empty text, end flag set and no tips.
		return new ScriptGPTJson(cid, -1, "", Boolean.TRUE, Collections.emptyList());
	}

	
	public ScriptGPTJson(String cid, int seqNo, String data, boolean isEnd, List<String> tips) {
		this.cid = cid;
		this.seqNo = seqNo;
		this.data = data;
		this.isEnd = isEnd;
		this.tips = tips;
	}

	/**
	 * gpt指令缓存cid
	 */
	private String cid;
	
	/**
	 * 当前丝滑打字顺序
	 */
	private int seqNo;

	/**
	 * Transient, so Java serialization leaves it out.
	 */
	private transient String type;

	private String data;

	private boolean isEnd;

	private List<String> tips;


	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public boolean isIsEnd() {
		return isEnd;
	}

	public List<String> getTips() {
		return tips;
	}

	public String getCid() {
		return cid;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
}
