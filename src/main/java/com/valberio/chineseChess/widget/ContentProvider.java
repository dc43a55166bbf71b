package com.valberio.chineseChess.widget;

/**
 * Gives the icons of each page of a ViewFlow for its TitleFlowIndicator, and hears of page changes:
 * executeChange when the user taps a page's title, notifyChange once that page is shown.
 */
public interface ContentProvider {
	int getIcon(int position);

	int getActiveIcon(int position);

	void notifyChange(int position);

	void executeChange(int position);
}
