package com.valberio.chineseChess.widget;

/**
 * Gives the title of each page of a ViewFlow, shown by its TitleFlowIndicator.
 */
public interface TitleProvider {
	String getTitle(int position);
}
