package bowtie;

import SmithWaterman.algn_result_str;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Searches one index, built by Build_bwt_idx from a FASTA of four records, all in one block named
 * chr3: chr3 (45), chr4 (52), chr2-alt (86, a name with a sign in it) and chr1 (116).
 */
public class bowtie_index_test 
{
    // test_simple_query's query and test_allsubseq_query's query, uppercase as in a FASTA.
    static final String SIMPLE="GATGTTCTTCCTTTTGAGCTT";
    static final String QUERY="GCCAAAACGATAGCGTGAGTCTTTCCATTTCATGGGGTTCAAGTGGATACACCCGTGAGTCACATAGAAG";

    @TempDir
    static Path dir;
    static bowtie_index bi;

    /**
     * Writes the FASTA into folder: SIMPLE at chr1 11, chr3 25 to its end and chr4 32 to its end,
     * its reverse complement at chr2-alt 21 and chr4 6; QUERY[20,50) ending chr1 and the block, the
     * reverse complement of QUERY[30,60) at chr2-alt 52, and QUERY[3,23) starting chr3 and the
     * block. Everything else is seeded random.
     */
    static String write_fasta(Path folder) throws IOException
    {
        Random r=new Random(5);
        String chr1=random(r, 10)+SIMPLE+random(r, 55)+QUERY.substring(20, 50);
        String chr2=random(r, 20)+reverse(SIMPLE)+random(r, 10)+reverse(QUERY.substring(30, 60))+random(r, 5);
        String chr3=QUERY.substring(3, 23)+"A"+random(r, 3)+SIMPLE;
        String chr4=random(r, 5)+reverse(SIMPLE)+random(r, 5)+SIMPLE;
        String fasta=folder+"/x.fa";
        try(FileWriter fw=new FileWriter(fasta))
        {
            fw.write(">chr3\n"+chr3+"\n>chr4\n"+chr4+"\n>chr2-alt\n"+chr2+"\n>chr1 first\n"+chr1.substring(0, 60)+"\n"+chr1.substring(60)+"\n");
        }
        return fasta;
    }

    static String random(Random r, int len)
    {
        StringBuilder sb=new StringBuilder();
        for(int i=0; i<len; i++)
            sb.append("ACGT".charAt(r.nextInt(4)));
        return sb.toString();
    }

    static String reverse(String seq)
    {
        return new StringBuilder(seq).reverse().toString().replace('A', 't').replace('T', 'a')
                .replace('C', 'g').replace('G', 'c').toUpperCase();
    }

    @BeforeAll
    static void build() throws IOException
    {
        Build_bwt_idx.main(new String[]{write_fasta(dir)});
        bi=new bowtie_index(dir.toString());
        bi.load_all_chrom();
    }

    @Test
    void exact_search_reports_both_strands_in_every_block()
    {
        TreeMap<String, ArrayList<Integer>> ret=bi.BWA_query(SIMPLE.replace('T', 'U'), 100);
        ret.values().forEach(Collections::sort);
        assertEquals(Map.of("chr3", List.of(-118, -51, 25, 77, 194)), ret);
        assertEquals("chr4-6", bi.convertCoordinate_index2orig("chr3", -51));
    }

    @Test
    void region_reads_back_on_both_strands() throws IOException
    {
        assertEquals(SIMPLE.toLowerCase(), bi.BWA_seq_chrom("chr4", "-", 6, 26));
        assertEquals(SIMPLE.toLowerCase(), bi.BWA_seq_chrom("chr4", "+", 32, 52));
        assertEquals(QUERY.substring(3, 23).toLowerCase(), bi.BWA_seq_chrom("chr3", "+", 1, 20));
        // runs past the block's end
        assertEquals("", bi.BWA_seq_chrom("chr1", "+", 110, 120));
    }

    @Test
    void coordinates_convert_both_ways_at_every_record_end()
    {
        for(int pos:new int[]{1, 45, 46, 97})
        {
            String orig=bi.convertCoordinate_index2orig("chr3", pos);
            String name=orig.substring(0, 4);
            assertEquals(pos, bi.convertCoordinate_orig2index(name, Integer.parseInt(orig.substring(5))));
            assertEquals(name+"-"+orig.substring(5), bi.convertCoordinate_index2orig("chr3", -pos));
        }
        assertEquals("chr3+45", bi.convertCoordinate_index2orig("chr3", 45));
        assertEquals("chr4+1", bi.convertCoordinate_index2orig("chr3", 46));
        assertNull(bi.convertCoordinate_index2orig("chr3", 300));
    }

    @Test
    void mismatch_search_finds_both_strands_up_to_the_block_end() throws IOException
    {
        // one base changed, in the first seed only
        String query=SIMPLE.substring(0, 5)+"A"+SIMPLE.substring(6);
        TreeMap<String, ArrayList<algn_result_str>> ret=bi.BWA_query_misMatch(query, 100, 1);
        assertEquals(11, ret.get("chr1").get(0).start_pos());
        assertEquals(31, ret.get("chr1").get(0).stop_pos());
        assertTrue(ret.get("chr1").get(0).toString().endsWith("\t"+SIMPLE.toLowerCase()));
        assertEquals(-21, ret.get("chr2-alt").get(0).start_pos());
        assertEquals(-41, ret.get("chr2-alt").get(0).stop_pos());
        assertEquals(45, ret.get("chr3").get(0).stop_pos());
        // chr4's hits on both strands stay together, though chr3's plus hit lies between them
        assertEquals(-6, ret.get("chr4").get(0).start_pos());
        assertEquals(52, ret.get("chr4").get(1).stop_pos());
        // exact with no mismatch allowed; two changed bases are more than allowed
        assertEquals(32, bi.BWA_query_misMatch(SIMPLE, 100, 0).get("chr4").get(1).start_pos());
        assertEquals(Map.of("", List.of()), bi.BWA_query_misMatch("T"+query.substring(1), 100, 1));
        // one base changed where the two seeds meet, in a hit that ends the block
        query=QUERY.substring(29, 39)+"A"+QUERY.substring(40, 50);
        assertEquals(116, bi.BWA_query_misMatch(query, 100, 1).get("chr1").get(0).stop_pos());
    }

    @Test
    void all_subsequences_map_to_query_positions_up_to_the_block_ends() throws IOException
    {
        TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> ret=bi.BWA_query_all_sub(QUERY.toLowerCase(), 12, 100);
        assertEquals("[3,23, 20,50, 30,60]", ret.keySet().toString());
        assertEquals(Map.of("chr3", List.of(1)), ret.get(new intRange_str(3, 23)));
        assertEquals(Map.of("chr3", List.of(270)), ret.get(new intRange_str(20, 50)));
        assertEquals(Map.of("chr3", List.of(-149)), ret.get(new intRange_str(30, 60)));
        assertEquals(QUERY.substring(30, 60).toLowerCase(), bi.BWA_seq_chrom("chr2-alt", "-", 52, 81));
    }
}
