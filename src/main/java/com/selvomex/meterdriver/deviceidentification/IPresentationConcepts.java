/*
 * Marker interface with no members, implemented by PresentationConcepts.
 */
package com.selvomex.meterdriver.deviceidentification;

public interface IPresentationConcepts
{	
}
