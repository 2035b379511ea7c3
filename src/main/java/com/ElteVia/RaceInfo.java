/*
 * Holds one race's display data: a default title with optional Spanish, German, Italian and French
 * variants, plus country, image and location strings set through setters.
 */
package com.ElteVia;

public class RaceInfo {
	private String title;
	private String titleEs;
	private String titleDe;
	private String titleIt;
	private String titleFr;
	private String country;
	private String image;
	private String location;
	
	/**
	 * Returns the variant for lang when lang is es, de, it or fr and that variant is non-null and
	 * non-empty. Otherwise it falls back to the default title, so getTitle("fr") with an empty
	 * French title returns title. lang must not be null.
	 */
	public String getTitle(String lang)
	{	
		if ( lang.equals("es") && titleEs!=null && titleEs.length()>0 )
			return titleEs;
		if ( lang.equals("de") && titleDe!=null && titleDe.length()>0 )
			return titleDe;
		if ( lang.equals("it") && titleIt!=null && titleIt.length()>0 )
			return titleIt;
		if ( lang.equals("fr") && titleFr!=null && titleFr.length()>0 )
			return titleFr;	
		
		return title;
	}
	public String getCountry() 
	{
		return country;
	}
	public String getImage() 
	{
		return image;
	}
	public String getLocation() 
	{
		return location;
	}
	public void setCountry(String country) 
	{
		this.country = country;		
	}
	public void setImage(String image) 
	{
		this.image = image;
	}
	public void setLocation(String location) 
	{
		this.location = location;
	}
	/**
	 * Parameters run title, Es, De, Fr, It, which is not the order of the fields.
	 */
	public void setTitles(String title, String titleEs, String titleDe, String titleFr, String titleIt) 
	{
		this.title = title;
		this.titleEs = titleEs;
		this.titleDe = titleDe;
		this.titleFr = titleFr;
		this.titleIt = titleIt;
	}	
}
