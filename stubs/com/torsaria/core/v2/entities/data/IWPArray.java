package com.torsaria.core.v2.entities.data;

/** Stand-in for the multiplayer client library: a list of data sent to the server. */
public interface IWPArray {
	int size();

	Object getElementAt(int index);

	void removeElementAt(int index);

	void addWPObject(IWPObject value);
}
