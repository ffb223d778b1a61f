/*
 * Builds a block index from the shared test FASTA with Build_bwt_idx.main, loads it through
 * bowtie_index, and checks the profile file, read-back and search results; a separate test checks
 * that seperate_chr_by_chr splits a multi-record FASTA into one file per record.
 */
package bowtie;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

public class Build_bwt_idx_test 
{
    @TempDir
    Path dir;

    /**
     * The FASTA path goes first in the arguments and any intervals follow it; load_all_chrom must
     * run before any query.
     */
    static bowtie_index build(Path folder, String... intervals) throws IOException
    {
        Files.createDirectories(folder);
        String[] args=new String[intervals.length+1];
        args[0]=bowtie_index_test.write_fasta(folder);
        System.arraycopy(intervals, 0, args, 1, intervals.length);
        Build_bwt_idx.main(args);
        bowtie_index bi=new bowtie_index(folder.toString());
        bi.load_all_chrom();
        return bi;
    }

    @Test
    void build_groups_records_into_blocks_and_indexes_them() throws IOException
    {
        bowtie_index bi=build(dir);
        List<String> profile=Files.readAllLines(dir.resolve("FM_profile.idx"));
        // All four records land in one block named chr3, and the last profile line lists them in
        // file order with their lengths, for example chr2-alt at 20+21+10+30+5=86 bases.
        assertEquals(6, profile.size());
        assertEquals("chr3", profile.get(0));
        assertEquals("origial_chr\t4\tchr3:45;chr4:52;chr2-alt:86;chr1:116;", profile.get(5));
        String chr4=Files.readAllLines(dir.resolve("x.fa")).get(3);
        assertEquals(chr4.toLowerCase(), bi.BWA_seq_chrom("chr4", "+", 1, 52));
    }

    @Test
    void small_intervals_answer_as_the_default() throws IOException
    {
        bowtie_index default_bi=build(dir.resolve("default"));
        bowtie_index small_bi=build(dir.resolve("small"), "3", "2");
        for(String query:new String[]{"t", "ga", bowtie_index_test.SIMPLE})
            assertEquals(default_bi.BWA_query(query, 1000), small_bi.BWA_query(query, 1000));
        assertEquals(default_bi.BWA_seq_chrom("chr1", "+", 1, 116), small_bi.BWA_seq_chrom("chr1", "+", 1, 116));
    }

    @Test
    void seperate_chr_by_chr_splits_a_multi_record_file() throws IOException
    {
        // seperate_chr_by_chr takes only the assembly's folder name, resolved under a genome
        // folder in the working directory.
        Path genome=Files.createDirectories(Paths.get("genome"));
        Path assembly=Files.createTempDirectory(genome, "test");
        // named like its first record
        Files.writeString(assembly.resolve("a.fa"), ">a first\nACGT\nAC\n>b\nGG\n");
        Files.writeString(assembly.resolve("one.fa"), ">c\nTT\n");
        Build_bwt_idx.seperate_chr_by_chr(assembly.getFileName().toString());
        assertEquals(">a first\nACGT\nAC\n", Files.readString(assembly.resolve("a.fa")));
        assertEquals(">b\nGG\n", Files.readString(assembly.resolve("b.fa")));
        assertEquals(">c\nTT\n", Files.readString(assembly.resolve("one.fa")));
        // The multi-record input survives as a.fa.tmp, while one.fa, holding a single record,
        // stays unchanged.
        assertEquals(">a first\nACGT\nAC\n>b\nGG\n", Files.readString(assembly.resolve("a.fa.tmp")));
        // These folders lie outside the TempDir, so the test deletes them itself.
        for(File f:assembly.toFile().listFiles())
            f.delete();
        assembly.toFile().delete();
        genome.toFile().delete();
    }
}
