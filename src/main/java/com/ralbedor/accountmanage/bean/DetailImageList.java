/*
 * Serializable holder for a list of DetailImage entries, with only a plain getter and setter.
 */
package com.ralbedor.accountmanage.bean;

import java.io.Serializable;
import java.util.List;

public class DetailImageList implements Serializable 
{
	private static final long serialVersionUID = 1L;
	private List<DetailImage> diList;//ImageList
	
	public List<DetailImage> getDiList()
	{
		return diList;
	}
	
	public void setDiList(List<DetailImage> diList)
	{
		this.diList = diList;
	}
}
