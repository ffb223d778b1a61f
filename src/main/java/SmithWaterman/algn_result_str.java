package SmithWaterman;

/**
 * One alignment of a query against a genome stretch. start and stop name the first and the last
 * aligned genome base, both inclusive.
 */
public class algn_result_str 
{
    int start, stop;
    /**
     * Mismatched, inserted and deleted bases of the alignment.
     */
    int misMatch;
    /**
     * The two aligned strings, with '-' at a gap.
     */
    String query_algn, genome_algn;
    String genome_str="";

    public algn_result_str(int start, int stop, int misMatch, String query_algn, String genome_algn)
    {
        this.start=start;
        this.stop=stop;
        this.misMatch=misMatch;
        this.query_algn=query_algn;
        this.genome_algn=genome_algn;
    }

    public algn_result_str(algn_result_str ars)
    {
        this(ars.start, ars.stop, ars.misMatch, ars.query_algn, ars.genome_algn);
        this.genome_str=ars.genome_str;
    }

    public int start_pos() 
    {
        return start;
    }

    public int stop_pos() 
    {
        return stop;
    }

    public void startPos(int start) 
    {
        this.start = start;
    }

    public void stopPos(int stop) 
    {
        this.stop = stop;
    }

    public void genome_str(String genome_str) 
    {
        this.genome_str = genome_str;
    }

    /**
     * Marks a hit of the reverse-complemented query as a minus-strand hit: both positions become
     * negative.
     */
    public void reverse()
    {
        start=-start;
        stop=-stop;
    }

    @Override
    public String toString()
    {
        return start+"\t"+stop+"\t"+misMatch+"\t"+query_algn+"\t"+genome_algn+"\t"+genome_str;
    }
}
