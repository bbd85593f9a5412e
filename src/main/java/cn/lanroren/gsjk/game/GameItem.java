/*
 * Holds one game row parsed from the list reply, using simple getters and setters.
 */
package cn.lanroren.gsjk.game;

public class GameItem {
	
	private boolean self, gfbz;
	/**
	 * Game id passed on as the BSID extra; it is 0 when the reply lacks BSID.
	 */
	private int bsid;
	private String summary;
	/**
	 * Set from BSLX, defaulting to 1 when absent.
	 */
	private int type;
	/**
	 * Set from ZJF, defaulting to 0.
	 */
	private int fee;
	/**
	 * Set from CJRS, the value the parser stores as the join count.
	 */
	private int joinCount;
	private int extra;
	private String creator;
	private int level;
	private String intro;
	/**
	 * Set from BSZT, defaulting to 1 when absent.
	 */
	private int status;
	/**
	 * An empty string when the reply has no PHOTO.
	 */
	private String photoUrl;

	public int getBsid() {
		return bsid;
	}

	public void setBsid(int bsid) {
		this.bsid = bsid;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public String getSummary() {
		return summary;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setGfbz(boolean gfbz) {
		this.gfbz = gfbz;
	}

	public int getType() {
		return type;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getFee() {
		return fee;
	}

	public void setJoinCount(int joinCount) {
		this.joinCount = joinCount;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public int getJoinCount() {
		return joinCount;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	public String getCreator() {
		return creator;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getIntro() {
		return intro;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public boolean isGfbz() {
		return gfbz;
	}
}
