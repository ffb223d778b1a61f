package bowtie;

/**
 * Holds one block's loaded index: the sampled arrays of mini_INDEX and the packed BWT, four rows
 * per byte, as create_BWT_Index.write_index writes it to bwt.<block>.idx.
 */
class INDEX extends mini_INDEX
{
    byte[] bwt;

    public INDEX(int len, int SA_interval, int FM_interval) 
    {
        super(len, SA_interval, FM_interval);
        // len+1 rows counting '$', rounded up to whole bytes.
        bwt=new byte[(int)Math.ceil((len+1)/(double)4)];
    }
}
