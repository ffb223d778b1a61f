/*
 * Loads the index folder given as the first argument and runs BWA_query_all_sub on a fixed,
 * lowercased query. For each result range it prints the matching substring, the hits under each
 * key, and each hit passed with its key through convertCoordinate_index2orig.
 */
package bowtie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public class test_allsubseq_query 
{
    public static void main(String[] args) throws IOException 
    {		
        bowtie_index bi=new bowtie_index(args[0]);
        bi.load_all_chrom();        
        
        String query="GCCAAAACGATAGCGTGAGTCTTTCCATTTCATGGGGTTCAAGTGGATACACCCGTGAGTCACATAGAAG";
    
        TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> results=bi.BWA_query_all_sub(query.toLowerCase(),12,100);        
        for(intRange_str r:results.keySet())
        {
            // The ranges serve as substring bounds on the original-case query, so stop must not
            // exceed the query length.
            System.out.println(query.substring(r.start, r.stop)+"["+r.start+", "+r.stop+"]");
            
            TreeMap<String, ArrayList<Integer>> hits = results.get(r);
            for(String key:hits.keySet())
            {
                System.out.println(key+"+"+hits.get(key));
                for(int k:hits.get(key))
                    System.out.println(bi.convertCoordinate_index2orig(key, k));
            }
        } 
    }    
}
