/*
 * Holds an int no and a char prefix_nt; it has no other behaviour.
 */
package bowtie;

class bwt_str
{
    int no;
    char prefix_nt;
    
    public bwt_str(int no, char prefix_nt)
    {
        this.no=no;
        this.prefix_nt=prefix_nt;
    }        
}
