/*
 * An immutable list entry holding a name, its catalog letter and whether the group heading shows
 * above it. The protected constructor limits creation to subclasses such as CityItem and classes
 * in this package.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 带字母分组标题的列表项（名称、首字母、是否显示分组标题） */
public class ContactItem {
	private String name;
	private String catalog;
	private boolean catalogVisible;

	protected ContactItem(String name, String catalog, boolean catalogVisible) {
		this.name = name;
		this.catalog = catalog;
		this.catalogVisible = catalogVisible;
	}

	public String getName() { return name; }
	public String getCatalog() { return catalog; }
	public boolean isCatalogVisible() { return catalogVisible; }
}
