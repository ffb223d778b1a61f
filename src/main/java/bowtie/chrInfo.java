/*
 * Describes one index block: its name, length, per-nucleotide totals, the BWT row of '$', the two
 * sampling intervals, and the input records joined into it in the order they were added.
 */
package bowtie;

import java.util.ArrayList;

public class chrInfo 
{
    String chr;
    int length;
    /**
     * Counts of a, c, g, t in that order. They stay zero until write_index fills them.
     */
    int[] nt_left_col_start;
    /**
     * The BWT row whose character is '$'.
     */
    int dollar_row;
    int FM_interval;
    int SA_interval;
    ArrayList<orig_chr_str> orig_chr=new ArrayList<orig_chr_str>();

    public chrInfo(String chr, int FM_interval, int SA_interval)
    {
        this.chr=chr;
        nt_left_col_start=new int[4];
        this.FM_interval=FM_interval;
        this.SA_interval=SA_interval;
    }
    
    /**
     * Copies the four counts and the record list into this object's own storage, so later changes
     * to the passed array or list do not reach it. The record entries themselves are shared.
     */
    public chrInfo(String chr, int length, int[] nt_left_col_start, int dollar_row, int FM_interval, int SA_interval, 
            ArrayList<orig_chr_str> orig_chr)
    {
        this.chr=chr;
        this.length=length;
        this.nt_left_col_start=new int[4];
        this.nt_left_col_start[0]=nt_left_col_start[0];
        this.nt_left_col_start[1]=nt_left_col_start[1];
        this.nt_left_col_start[2]=nt_left_col_start[2];
        this.nt_left_col_start[3]=nt_left_col_start[3];
        this.dollar_row=dollar_row;
        this.FM_interval=FM_interval;
        this.SA_interval=SA_interval;
        this.orig_chr.clear();
        this.orig_chr.addAll(orig_chr);
    }

    public String getChr() 
    {
        return chr;
    }

    public int getLen() 
    {
        return length;
    }

    /**
     * Returns the live array, so a caller's changes show up in this object.
     */
    public int[] get_nt_left_col_start() 
    {
        return nt_left_col_start;
    }

    public void setLen(int len) 
    {
        this.length = len;
    }
}
