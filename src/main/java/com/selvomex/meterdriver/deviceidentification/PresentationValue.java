/*
 * Name and text pair emitted by PresentationConcepts for display.
 */
package com.selvomex.meterdriver.deviceidentification;

public class PresentationValue
{	
	public String name;
	public String value;
	
	public PresentationValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
