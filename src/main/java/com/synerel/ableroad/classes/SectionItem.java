package com.synerel.ableroad.classes;

/**
 * A section header row: a title, or an empty title with a smaller subtitle.
 */
public class SectionItem implements Item {

	private final String title;
	private final String subTitle;

	public SectionItem(String title, String subTitle) {
		this.title = title;
		this.subTitle = subTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	@Override
	public boolean isSection() {
		return true;
	}

	/**
	 * Headers are never enabled, whatever isMain says.
	 */
	@Override
	public boolean isEnabled(boolean isMain) {
		return false;
	}
}
