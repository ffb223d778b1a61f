/*
 * Orders ranges by start, and ranges with an equal start by stop.
 */
package bowtie;

import java.util.Comparator;

class cmp_intRange implements Comparator<intRange_str>
{
    @Override
    public int compare(intRange_str o1, intRange_str o2) 
    {
        int ret=o1.start-o2.start;
	if(ret==0)
	    ret=o1.stop-o2.stop;
	return ret;
    }
}
