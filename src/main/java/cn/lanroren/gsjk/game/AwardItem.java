/*
 * Plain data holder for one award's text, image URL, ordering and numeric values and two state
 * flags, with no logic beyond storing and returning them.
 */
package cn.lanroren.gsjk.game;

/**
 * No setter checks its argument, so any range on rank, score or count is left to the code that
 * fills the object.
 */
public class AwardItem {
	private String title;
	private String description;
	private String imageUrl;
	private int sortOrder;
	private int rank;
	private int score;
	private int count;
	private boolean enabled;
	private boolean finished;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getDescription() {
		return description;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getRank() {
		return rank;
	}

	public int getScore() {
		return score;
	}

	public String getTitle() {
		return title;
	}
}
