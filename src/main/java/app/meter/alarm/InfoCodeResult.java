/*
 * Holds decoded entries in two lists: addBit fills singleEntries and addField fills multiEntries.
 * Only singleEntries has a getter.
 */
package app.meter.alarm;

import java.util.ArrayList;
import java.util.List;

public class InfoCodeResult {
	protected List<InfoCodeEntry> singleEntries; 
	protected List<InfoCodeEntry> multiEntries;

	public InfoCodeResult() {
		singleEntries = new ArrayList<InfoCodeEntry>();
		multiEntries = new ArrayList<InfoCodeEntry>();
	}

    public List<InfoCodeEntry> getSingleEntries()
    {
        return singleEntries;
    }
}
