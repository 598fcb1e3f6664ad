package com.selvomex.readyapp.linkformatting;

import com.selvomex.readyapp.installationcheck.radiosurvey.dto.Link;

import java.util.Comparator;

/**
 * Orders links by LQI; links with LQI -1 sort last, links with LQI 0 just before them.
 */
public class LinkLqiComparator implements Comparator<Link>
{
	/**
	 * -1 checks run before 0 checks, so -1 sorts after 0; other values ascend, e.g. 7, 0, 3, -1
	 * sorts to 3, 7, 0, -1.
	 */
	public LinkLqiComparator()
	{
		super();
	}

	@Override
	public int compare( Link object1, Link object2 )
	{
		if (object1.lqi == -1 && object2.lqi != -1) {
			return 1;
		} else if (object1.lqi != -1 && object2.lqi == -1) {
			return -1;
		} else if (object1.lqi == 0 && object2.lqi != 0) {
			return 1;
		} else if (object1.lqi != 0 && object2.lqi == 0) {
			return -1;
		} else {
			return Integer.compare( object1.lqi , object2.lqi );
		}
	}
}
