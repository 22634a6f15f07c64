/*
 * A ContactItem for a city, which makes the constructor public.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 服务城市列表中的一个城市 */
public class CityItem extends ContactItem {
	public CityItem(String name, String catalog, boolean catalogVisible) {
		super(name, catalog, catalogVisible);
	}
}
