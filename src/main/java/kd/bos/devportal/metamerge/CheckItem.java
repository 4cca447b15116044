package kd.bos.devportal.metamerge;

/**
 * One result of a merge check: its name, what it checks, whether it passed and, when it failed, the details. A new item
 * passes until a check marks it failed.
 */
public class CheckItem {

	private String name;
	private String description;
	/**
	 * True until a check calls setStatus(false), so an item that nothing marks counts as passed.
	 */
	private boolean status = true;
	private String detail;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
