/*
 * Loads an index from the path given as the first argument, runs one fixed query and prints each
 * result key with its position list, then each position converted back through the index.
 */
package bowtie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public class test_simple_query {
    public static void main(String[] args) throws IOException {
        // With no arguments, args[0] throws ArrayIndexOutOfBoundsException before anything is
        // loaded.
        bowtie_index bi = new bowtie_index(args[0]);
        bi.load_all_chrom();
        String query = "GAUGUUCUUCCUUUUGAGCUU";
        TreeMap<String,ArrayList<Integer>> results = bi.BWA_query(query,100);
        for (String key : results.keySet()){
            System.out.println(key+"+"+results.get(key));
            for (int k:results.get(key)){
                // Each position is converted together with its key, giving one line per position
                // under that key's summary line.
                System.out.println(bi.convertCoordinate_index2orig(key,k));
            }

        }
    }
}
