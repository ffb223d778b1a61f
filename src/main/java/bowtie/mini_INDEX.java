/*
 * Holds SA samples and four-count FM rows, sized like the sampled files that write_index writes.
 */
package bowtie;

class mini_INDEX 
{
    int[]SA;
    int[][]FM;

    public mini_INDEX(int len, int SA_interval, int FM_interval) 
    {
        SA=new int[len/SA_interval+1];
        FM=new int[len/FM_interval+1][4];
    }
    
    public void clear()
    {
        SA=null;
        FM=null;
    }
}
