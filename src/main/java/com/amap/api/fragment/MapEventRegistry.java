/*
 * Keeps a map delegate together with two thread-safe lists, one of camera update listeners and one
 * of map messages.
 */
package com.amap.api.fragment;

import com.amap.api.mapcore2d.MapMessage;

import java.util.concurrent.CopyOnWriteArrayList;

class MapEventRegistry {
	/**
	 * CopyOnWriteArrayList lets the list be iterated while listeners are added; duplicates are
	 * kept.
	 */
	private CopyOnWriteArrayList<CameraUpdateFactoryDelegate> listeners;
	private CopyOnWriteArrayList<MapMessage> messages;
	MapDelegateImp map;

	public MapEventRegistry(MapDelegateImp map) {
		this.listeners = new CopyOnWriteArrayList();
		this.messages = new CopyOnWriteArrayList();
		this.map = map;
	}

	public void addListener(CameraUpdateFactoryDelegate listener) {
		this.listeners.add(listener);
	}
}
