/*
 * Orders chrInfo blocks by name, using String.compareTo.
 */
package bowtie;

import java.util.Comparator;

class chr_comp implements Comparator<chrInfo>
{
    @Override
    public int compare(chrInfo o1, chrInfo o2) 
    {
        return o1.getChr().compareTo(o2.getChr());
    }  
}
