/*
 * The name and nucleotide length of one input record within a block.
 */
package bowtie;

class orig_chr_str 
{
    String chr;
    int len;
    orig_chr_str(String chr, int len)
    {
        this.chr=chr;
        this.len=len;
    }
}
