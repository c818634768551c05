/*
 * Lets list entries report whether they are section headers and whether they are enabled.
 */
package com.synerel.ableroad.classes;

public interface Item {
	public boolean isSection();
	public boolean isEnabled(boolean isMain);
}
