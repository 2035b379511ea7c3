/*
 * Parses race XML with SAX into fourteen parallel string arrays, one slot per Race element.
 * startElement advances the shared index i on each Race and seeds every array's slot with an empty
 * string. characters then appends text to the array that matches the current tag, and endElement
 * clears that tag. After parsing, i is the index of the last race, so i + 1 races were read, and i
 * stays -1 if there were none.
 */
package com.ElteVia;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RaceHandler extends DefaultHandler
{
	/**
	 * -1 means no Race has been seen yet; the first Race moves it to 0.
	 */
	public int i = -1;
	/**
	 * Every array holds 500 slots, so a 501st Race would index past the end and throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[] titles = new String[500]; 
	public String[] dates = new String[500];
	public String[] images = new String[500];	
	public String[] countries = new String[500];	
	public String[] locations = new String[500];
	public String[] titlesEs = new String[500];
	public String[] titlesDe = new String[500];
	public String[] titlesIt = new String[500];
	public String[] titlesFr = new String[500];
	public String[] datesP1 = new String[500];
	public String[] datesP2 = new String[500];
	public String[] datesP3 = new String[500];
	public String[] datesQ = new String[500];
	public String[] stages = new String[500];
		
	/**
	 * Local name of the element whose text is being read, or null once that element has closed.
	 */
	private String currentTag = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		currentTag = localName;
		if ( localName.equals( "Race" ) ){   
			i++;
			// Slots start empty rather than null so that characters can append with +=, which on a
			// null slot would put the text "null" in front.
			titles[i] = "";
			dates[i] = "";
			images[i] = "";
			countries[i] = "";
			locations[i] = "";
			titlesEs[i] = "";
			titlesDe[i] = "";
			titlesIt[i] = "";
			titlesFr[i] = "";
			datesP1[i] = "";
			datesP2[i] = "";
			datesP3[i] = "";
			datesQ[i] = "";		
			stages[i] = "";				
		}
    }

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{		
		// Clearing the tag on every end element stops the whitespace between elements from being
		// appended to the field just read.
		currentTag = null;
	}
	 
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		if (currentTag == null) return;
		
		// SAX may deliver one element's text in several calls, so each chunk is appended rather
		// than assigned.
		if ( currentTag.equals( "Title" ) )
			titles[i] += new String( ch, start, length );
		if ( currentTag.equals( "Date" ) )
			dates[i] += new String( ch, start, length );
		if ( currentTag.equals( "Image" ) )
			images[i] += new String( ch, start, length );					
		if ( currentTag.equals( "Country" ) )
			countries[i] += new String( ch, start, length );								
		if ( currentTag.equals( "Location" ) )
			locations[i] += new String( ch, start, length );	
		if ( currentTag.equals( "Title-es" ) )
			titlesEs[i] += new String( ch, start, length );	
		if ( currentTag.equals( "Title-de" ) )
			titlesDe[i] += new String( ch, start, length );	
		if ( currentTag.equals( "Title-it" ) )
			titlesIt[i] += new String( ch, start, length );	
		if ( currentTag.equals( "Title-fr" ) )
			titlesFr[i] += new String( ch, start, length );
		if ( currentTag.equals( "Date-p1" ) )
			datesP1[i] += new String( ch, start, length );		
		if ( currentTag.equals( "Date-p2" ) )
			datesP2[i] += new String( ch, start, length );		
		if ( currentTag.equals( "Date-p3" ) )
			datesP3[i] += new String( ch, start, length );
		if ( currentTag.equals( "Date-q" ) )
			datesQ[i] += new String( ch, start, length );
		if ( currentTag.equals( "Stages" ) )
			stages[i] += new String( ch, start, length );							
	}

	@Override
	public void endDocument() throws SAXException {
	}
}
