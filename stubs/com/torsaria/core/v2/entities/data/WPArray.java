package com.torsaria.core.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the multiplayer client library: a list of data sent to the server. */
public class WPArray implements IWPArray {
	final List<Object> items = new ArrayList<Object>();

	public int size() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}

	public void removeElementAt(int index) {
		items.remove(index);
	}

	public void addWPObject(IWPObject value) {
		items.add(value);
	}
}
