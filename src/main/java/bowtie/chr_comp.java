package bowtie;

import java.util.Comparator;

/**
 * Orders blocks by name, using String.compareTo.
 */
class chr_comp implements Comparator<chrInfo>
{
    @Override
    public int compare(chrInfo o1, chrInfo o2) 
    {
        chrInfo c1=o1;
        chrInfo c2=o2;
        return c1.getChr().compareTo(c2.getChr());
    }  
}
