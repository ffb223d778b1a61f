/*
 * Answers sequence queries against per-block FM indexes. Each block has a BWT packed two bits per
 * base, a sampled suffix array and occurrence checkpoints, plus a text profile giving its length,
 * the first row of each base in the sorted first column, the row holding '$', the two sampling
 * intervals and the original chromosomes joined into it. The constructor reads only the profile:
 * load_all_chrom or load_one_chrom must fill a block's arrays before exact searches, while
 * sequence extraction loads its block on demand and, when it has to load, drops every other block.
 * Exact search narrows a row range by backward search and locates each row by LF-walking to a
 * sampled row, and extraction walks LF backwards from a sampled row. Mismatch search seeds with
 * exact hits, extracts a window around each and aligns it with the shared Smith_waterman object.
 * Positions inside a block are 1-based offsets that convert to and from original chromosome names,
 * and exact-search minus-strand hits come back negated.
 */
package bowtie;

import SmithWaterman.SM_bowtie2;
import SmithWaterman.algn_result_str;
import SmithWaterman.cmp_algn_result_str;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds one profile entry per block in chrList and a parallel index array whose entries stay null
 * until that block's files are read.
 */
public class bowtie_index {
    /**
     * A base's position in this string is both its two-bit code in the packed BWT and its column
     * in the FM checkpoints and nt_left_col_start; any other character gives indexOf -1, which is
     * not a valid column.
     */
    String DNA="acgt";
    /**
     * Blocks in profile-file order; a block's position here is the chr_no used by every other
     * array and method.
     */
    ArrayList<chrInfo> chrList = new ArrayList<chrInfo>();
    String assembly;
    /**
     * Parallel to chrList; an entry is null until load_chrom fills it, and load_one_chrom sets all
     * entries back to null before loading another block.
     */
    INDEX[] index;
    String whole_chr_seq;
    /**
     * Names checked by load_one_chrom to skip reloading; load_all_chrom puts every block name
     * here.
     */
    ArrayList<String> loaded_chrom=new ArrayList<>();
    
    /**
     * One aligner shared by every mismatch search; its matrix lives between makeMatrix, trackBack
     * and getResult, so those calls run in that order for each window.
     */
    SM_bowtie2 Smith_waterman=new SM_bowtie2();

    BufferedWriter bw_FM_profile;

    /**
     * Reads only the profile; no BWT, SA or FM array is filled until load_all_chrom or
     * load_one_chrom runs.
     */
    public bowtie_index(String assembly) throws IOException {
        this.assembly = assembly;
        load_profile();
    }

    /**
     * Returns block names in profile order, which are index names, not the original chromosome
     * names joined into them.
     */
    public String[] getChromsomes(){
        String[] result=new String[chrList.size()];
        for(int i=0;i<chrList.size();i++){
            result[i]=chrList.get(i).chr;
        }
        return result;
    }

    private void load_profile() throws FileNotFoundException, IOException {
        chrList.clear();
        String line;
        BufferedReader br;
        // The profile is looked for under genome/<assembly> first, then with <assembly> taken as a
        // path itself; every index file below is found the same way.
        if(new File("genome/" +assembly + "/FM_profile.idx").exists()){
            br = new BufferedReader(new FileReader("genome/" + assembly + "/FM_profile.idx"), 1024 * 1024 * 4);
        }else{
            br = new BufferedReader(new FileReader(assembly + "/FM_profile.idx"), 1024 * 1024 * 4);
        }
        // each record: chromosome name followed by five tab-separated lines
        while ((line = br.readLine()) != null) {
            String chr = line;
            line=br.readLine();
            String[] strarray=line.split("\t");
            // Each line is tab-split with its first field unused; this field is the block length
            // in bases.
            int len = Integer.parseInt(strarray[1]);
            
            line=br.readLine();
            strarray=line.split("\t");
            // First rows of a, c, g and t in the sorted first column, used as the first term of
            // every LF step.
            int[] nt_left_col_start = {Integer.parseInt(strarray[1]),Integer.parseInt(strarray[2]),Integer.parseInt(strarray[3]),Integer.parseInt(strarray[4])};
            line=br.readLine();
            strarray=line.split("\t");
            // The BWT row whose right-column character is '$'; locating treats it as the suffix
            // starting at position 1.
            int dollar_row = Integer.parseInt(strarray[1]);
            
            line=br.readLine();
            strarray=line.split("\t");
            // Spacing in BWT rows of the FM checkpoints and of the sampled SA values.
            int FM_interval = Integer.parseInt(strarray[1]);
            int SA_interval = Integer.parseInt(strarray[2]);

            line=br.readLine();
            strarray=line.split("\t");
            // Field 1 counts the name:length pairs in field 2; their order fixes the offsets used
            // by both coordinate converters.
            String[] substrarray=strarray[2].split(";");
            ArrayList<orig_chr_str> orig_chr=new ArrayList<>();
            for(int i=0;i<Integer.parseInt(strarray[1]);i++){
                String[] tmp=substrarray[i].split(":");
                orig_chr.add(new orig_chr_str(tmp[0],Integer.parseInt(tmp[1])));
            }
            chrInfo ci = new chrInfo(chr, len, nt_left_col_start, dollar_row, FM_interval, SA_interval,orig_chr);
            chrList.add(ci);
        }
        br.close();

        // Sized to the profile but left empty, since loading happens per block.
        index = new INDEX[chrList.size()];
    }

    /**
     * Records each name after loading it, so later load_one_chrom calls return at once and all
     * blocks stay resident.
     */
    public void load_all_chrom() throws IOException {
        loaded_chrom.clear();
        for (int chr_no=0;chr_no<chrList.size();chr_no++) {
            load_chrom(chrList.get(chr_no).chr);
            loaded_chrom.add(chrList.get(chr_no).chr);
        }
    }

    /**
     * Keeps one block resident: a name not already loaded, even one that turns out unknown, clears
     * every index entry and the loaded list before load_chrom runs.
     */
    public boolean load_one_chrom(String chr_name) throws IOException {
        if(loaded_chrom.indexOf(chr_name)>-1){return true;}
        for(int i=0;i<chrList.size();i++){
            index[i]=null;
        }
        loaded_chrom.clear();
        return load_chrom(chr_name);
    }

    /**
     * Fills index[chr_no] from packed BWT bytes, then SA ints, then FM checkpoint ints, printing a
     * timestamp before the SA and FM reads; an unknown name prints a message and returns false.
     */
    private boolean load_chrom(String chr_name) throws IOException {
        int chr_no = chr_name2no(chr_name);
        if (chr_no == -1) {
            System.out.println("chrosome name(" + chr_name + ")  does not exist.");
            return false;
        }
        loaded_chrom.add(chr_name);

        // INDEX is sized from the length and both intervals, and the loops below read as many
        // values as its SA and FM arrays hold.
        index[chr_no] = new INDEX(chrList.get(chr_no).length, chrList.get(chr_no).SA_interval, chrList.get(chr_no).FM_interval);

        FileInputStream  fis_bwt=null;

        if(new File("genome/" +assembly + "/bwt." + chrList.get(chr_no).chr + ".idx").exists()){
            fis_bwt = new FileInputStream("genome/" + assembly + "/bwt." + chrList.get(chr_no).chr + ".idx");
        } else {
            fis_bwt = new FileInputStream(assembly+"/bwt." + chrList.get(chr_no).chr + ".idx");
        }
        DataInputStream dis_bwt=new DataInputStream(fis_bwt);
        dis_bwt.read(index[chr_no].bwt);
        dis_bwt.close();

        DateTimeFormatter dd=DateTimeFormatter.ofPattern("yyy/MM/dd HH:mm:ss");
        System.out.println(dd.format(LocalDateTime.now()));
        FileInputStream fis_SA = null;
        if(new File("genome/" +assembly + "/SA." + chrList.get(chr_no).chr + ".idx").exists()){
            fis_SA = new FileInputStream("genome/" + assembly + "/SA." + chrList.get(chr_no).chr + ".idx");
        } else {
            fis_SA = new FileInputStream(assembly+"/SA." + chrList.get(chr_no).chr + ".idx");
        }
        FileChannel fileChannel_SA = fis_SA.getChannel();
        // Four bytes per SA value, read in ByteBuffer's default big-endian order.
        ByteBuffer buf_SA = fileChannel_SA.map(FileChannel.MapMode.READ_ONLY, 0L, Integer.BYTES * index[chr_no].SA.length);
        for (int i = 0; i < index[chr_no].SA.length; i++) {
            index[chr_no].SA[i] = buf_SA.getInt();
        }
        fileChannel_SA.close();
        System.out.println(dd.format(LocalDateTime.now()));
        FileInputStream fis_FM = null;
        if(new File("genome/" +assembly + "/FM." + chrList.get(chr_no).chr + ".idx").exists()){
            fis_FM = new FileInputStream("genome/" + assembly + "/FM." + chrList.get(chr_no).chr + ".idx");
        } else {
            fis_FM = new FileInputStream(assembly + "/FM." + chrList.get(chr_no).chr + ".idx");
        }
        FileChannel fileChannel_FM = fis_FM.getChannel();
        ByteBuffer buf_FM = fileChannel_FM.map(FileChannel.MapMode.READ_ONLY, 0L, Integer.BYTES * index[chr_no].FM.length * Integer.BYTES);
        // Checkpoint values are read row by row, each row's columns in order.
        for (int row_no = 0; row_no < index[chr_no].FM.length; row_no++) {
            for (int col_no = 0; col_no < index[chr_no].FM[row_no].length; col_no++) {
                index[chr_no].FM[row_no][col_no] = buf_FM.getInt();
            }
        }
        fileChannel_FM.close();
        return true;
    }
    /**
     * Takes an original chromosome name and positions on it, converts both into offsets in its
     * block and extracts that range; a name no block lists gives "".
     */
    public String BWA_seq_chrom(String chr_name, String strand, int loci_start, int loci_stop) throws IOException {
        return BWA_seq_chrom_index_location(get_idxChr(chr_name),strand,convertCoordinate_orig2index(chr_name,loci_start),convertCoordinate_orig2index(chr_name,loci_stop));
    }

    /**
     * Expects 1 <= loci_start <= loci_stop inside the block, both inclusive; negative or reversed
     * bounds give "" once the block is loaded.
     */
    private String BWA_seq_chrom_index_location(String chr_name, String strand, int loci_start, int loci_stop) throws IOException {
        if(load_one_chrom(chr_name)==false){return "";}
        if(loci_start<0){return "";}
        if(loci_stop<loci_start){return "";}
        String result = "";
        int chr_no = chr_name2no(chr_name);
        int[] nt_left_col_start = chrList.get(chr_no).get_nt_left_col_start();
        int min_dist = Integer.MAX_VALUE, best_idx_row = -1;
        int loci_stop_extended = loci_stop;
        // nearest sampled suffix-array position downstream of loci_stop
        for (int i = 0; i < index[chr_no].SA.length; i++) {
            int dist = index[chr_no].SA[i] - loci_stop;
            if (dist > 0 && dist < min_dist) {
                loci_stop_extended = index[chr_no].SA[i];
                // Sampled SA values are kept for every SA_interval-th row, so entry i belongs to
                // row i*SA_interval.
                best_idx_row = i * chrList.get(chr_no).SA_interval;
                min_dist = dist;
            }
        }

        // A stop beyond the block's end has no sampled position after it, so nothing is read.
        if(best_idx_row==-1){return "";}
        // walk backwards through the BWT (LF mapping) to rebuild the sequence
        int current_row = best_idx_row;
        // The sampled row's first-column base is the base at loci_stop_extended itself.
        result = result + get_left_col_nt(chr_no, best_idx_row);
        // Each pass prepends the base before the current suffix, so the loop ends holding
        // loci_start..loci_stop_extended. Example: start 100, stop 110, nearest sample 113: 14
        // bases are built and the first 11 kept.
        while (result.length() <= loci_stop_extended - loci_start) {
            char left_extend_nt = get_right_col_nt(chr_no, current_row);
            // Reaching '$' means the walk passed position 1, as happens with loci_start 0, and no
            // partial sequence is returned.
            if(left_extend_nt=='$'){return "";}
            result = left_extend_nt + result;
            // LF step: first row of that base plus its occurrences through the current row, minus
            // one to turn the count into a row index.
            current_row = nt_left_col_start[DNA.indexOf(left_extend_nt)] + getAccumulateNT(chr_no, current_row, left_extend_nt) - 1;
        }
        // The minus strand is the reverse complement of the same plus-strand range.
        if (strand.equals("-")) {
            return toMinusStrand(result.substring(0, loci_stop - loci_start + 1));
        } else {
            return result.substring(0, loci_stop - loci_start + 1);
        }
    }

    /**
     * Reads the sorted first column without storing it: a row's base is the last base whose first
     * row is at or before it.
     */
    private char get_left_col_nt(int chr_no, int left_col_no) {
        if (left_col_no < chrList.get(chr_no).nt_left_col_start[1]) {
            return 'a';
        } else if (left_col_no < chrList.get(chr_no).nt_left_col_start[2]) {
            return 'c';
        } else if (left_col_no < chrList.get(chr_no).nt_left_col_start[3]) {
            return 'g';
        } else {
            return 't';
        }
    }

    /**
     * The index sequence is the original chromosomes joined in orig_chr order. With A of length
     * 1000 followed by B of length 500, 1200 becomes "B+200" and -1200 becomes "B-200". A position
     * beyond the total length gives null.
     */
    public String convertCoordinate_index2orig(String chr, int pos){
        int chr_no= chr_name2no(chr);
        int unsigned_pos=Math.abs(pos);
        String sign;
        if(pos<0){sign="-";}else {sign="+";};
        for(orig_chr_str ocs:chrList.get(chr_no).orig_chr){
            // A position equal to a chromosome's length stays in that chromosome, so 1000 in the
            // example maps to "A+1000", not "B+0".
            if(unsigned_pos<=ocs.len){
                return ocs.chr+sign+Integer.toString(unsigned_pos);
            }else{
                unsigned_pos-=ocs.len;
            }
        }
        return null;
    }

    /**
     * Finds the block that lists an original chromosome, matching names case-sensitively, unlike
     * chr_name2no; null when no block lists it.
     */
    public String get_idxChr(String chr){
        for(chrInfo idx_chr:chrList){
            for(orig_chr_str ocs:idx_chr.orig_chr){
                if(ocs.chr.equals(chr)){
                    return idx_chr.chr;
                }
            }
        }
        return null;
    }

    /**
     * Adds the lengths of the original chromosomes listed before chr in its block to pos; with A
     * of 300 then B, B at 5 gives 305. A name no block lists gives -1.
     */
    public int convertCoordinate_orig2index(String chr,int pos){
        String new_chr=get_idxChr(chr);
        if(new_chr!=null) {
            int chr_no = chr_name2no(new_chr);
            int ret=0;
            for(orig_chr_str ocs:chrList.get(chr_no).orig_chr){
                if(ocs.chr.equals(chr)){
                    ret+=pos;
                    return ret;
                }else{
                    ret+=ocs.len;
                }
            }
            return ret;
        }else{
            return -1;
        }
    }

    /**
     * Plus hits come first, then reverse-complement hits negated, so -p means the reverse
     * complement of the query occurs at block position p. Case and u are normalised here; other
     * letters are not handled.
     */
    public ArrayList<Integer> BWA_query_chrom(String chr_name, String query_str, int max_multipleMatching) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        query_str = query_str.toLowerCase().replace('u', 't');

        result.addAll(BWA_query_chrom_plus_only(chr_name, query_str, max_multipleMatching));

        ArrayList<Integer> ret = BWA_query_chrom_plus_only(chr_name, toMinusStrand(query_str), max_multipleMatching);
        for (int i : ret) {
            result.add(-i);
        }

        return result;
    }
    
    /**
     * Runs the mismatch search on every block, then rewrites each hit from block offsets to an
     * original chromosome name and position, grouped under that name.
     */
    public TreeMap<String,ArrayList<algn_result_str>> BWA_query_misMatch(String query,int max_multipleMatching,int numMisMatch) throws IOException {
        TreeMap<String,ArrayList<algn_result_str>> chr_result=new TreeMap<>();
        query = query.toLowerCase().replace('u', 't');
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            chr_result.put(chrList.get(chr_no).getChr(),BWA_query_chrom_misMatch(chrList.get(chr_no).getChr(),query, max_multipleMatching, numMisMatch));
        }
        TreeMap<String,ArrayList<algn_result_str>> ret=new TreeMap<>();
        
        for(String chrom_changed:chr_result.keySet()){
            ArrayList<algn_result_str> chrom_hits=new ArrayList<>();
            String pre_chrom="";
            // The grouping below starts a new list each time the converted name changes, so it
            // relies on hits sharing a name being adjacent after this sort.
            Collections.sort(chr_result.get(chrom_changed),new cmp_algn_result_str());
            for(algn_result_str ars:chr_result.get(chrom_changed)){
                String start_str=convertCoordinate_index2orig(chrom_changed,ars.start_pos());
                // Splits on the sign just before the trailing digits, so "B+200" yields the name
                // "B"; the sign-and-number text after the name goes to parseInt, which accepts a
                // leading + or -.
                String[] name_pos=start_str.split("(\\+|\\-)(?=\\d+$)");
                String new_chr=name_pos[0];
                if(!pre_chrom.equals(new_chr)){
                    if(!pre_chrom.isEmpty()){
                        ret.put(pre_chrom,chrom_hits);
                        chrom_hits=new ArrayList<>();
                    }
                    pre_chrom=new_chr;
                }
                int start=Integer.parseInt(start_str.substring(name_pos[0].length()));
                String stop_str=convertCoordinate_index2orig(chrom_changed,ars.stop_pos());
                
                name_pos=stop_str.split("(\\+|\\-)(?=\\d+$)");
                
                // A hit whose start and stop convert to different original chromosomes is reported
                // on stderr and dropped.
                if(!new_chr.equals(name_pos[0])){
                    System.err.println("sign error : "+ars.toString());
                    continue;
                }
                
                int stop=Integer.parseInt(stop_str.substring(name_pos[0].length()));
                algn_result_str changed_ars=new algn_result_str(ars);
                changed_ars.startPos(start);
                changed_ars.stopPos(stop);
                chrom_hits.add(changed_ars);
            }
            // Stores the last group; a block with no hits puts an empty list under the empty name.
            ret.put(pre_chrom,chrom_hits);
        }
        
        return ret;
    }
    
    /**
     * Plus hits are sorted, then reverse-complement hits are sorted, passed through reverse() and
     * appended, so the list is not sorted as a whole.
     */
    public ArrayList<algn_result_str> BWA_query_chrom_misMatch(String chr_name,String query, int max_multipleMatching,int numMisMatch) throws IOException {
        ArrayList<algn_result_str> ret=BWA_query_chrom_misMatch_plus_only(chr_name,query, max_multipleMatching,numMisMatch);
        Collections.sort(ret,new cmp_algn_result_str());
        ArrayList<algn_result_str> ret_rev = BWA_query_chrom_misMatch_plus_only(chr_name,toMinusStrand(query),max_multipleMatching,numMisMatch);
        Collections.sort(ret_rev,new cmp_algn_result_str());
        for(algn_result_str ars:ret_rev){
            ars.reverse();
            ret.add(ars);
        }
        return ret;
    }

    /**
     * Each exact seed hit sets a window around where the whole query would lie; the window is
     * extracted and aligned, and alignments within numMisMatch are returned in block coordinates
     * with their genome text.
     */
    public ArrayList<algn_result_str> BWA_query_chrom_misMatch_plus_only(String chr_name,String query,int max_multipleMatching,int numMisMatch) throws IOException {
        ArrayList<algn_result_str> ret = new ArrayList<algn_result_str>();
        query = query.toLowerCase().replace('u', 't');

        // split the query into numMisMatch+1 seeds; at least one must match exactly
        int cutLength=(query.length()+numMisMatch)/(numMisMatch+1);

        for(int i=0;i<numMisMatch+1;i++){
            String subQuery;
            if(i==numMisMatch){
                // The last seed takes the rest of the query, so no base lies in two seeds and it
                // starts at cutLength*i like the others.
                subQuery=query.substring(cutLength*i);
            }else{
                subQuery=query.substring(cutLength*i, cutLength*(i+1));
            }
            // Hits are block positions of the seed's first base, at most max_multipleMatching of
            // them.
            ArrayList<Integer> exact_ret = BWA_query_chrom_plus_only(chr_name,subQuery, max_multipleMatching);
            for(int pos:exact_ret){
                // The window reaches numMisMatch beyond the query on each side so that gapped
                // alignments still fit. It is kept inside the block, 1 to its length.
                int start=Math.max(1, pos - (cutLength*i+numMisMatch));
                // Example: query 20, numMisMatch 2, seed 1 hit at 1007 puts the query start at
                // 1000 and the window at 998 up to 1022 exclusive, 24 bases.
                int stop=Math.min(chrList.get(chr_name2no(chr_name)).getLen()+1, pos - cutLength*i + query.length() + numMisMatch);
                
                boolean alreadyFound=false;
                
                // An earlier result covering pos+numMisMatch-cutLength through
                // pos+seedLength-numMisMatch means this seed lies in an alignment already found;
                // with pos 1007, cutLength 7, seed length 7 and 2 mismatches that span is 1002 to
                // 1012.
                int tmp_max_start=pos+numMisMatch-cutLength;
                int tmp_min_stop=pos+subQuery.length()-numMisMatch;
                for(algn_result_str ars:ret){
                    if((tmp_max_start>=ars.start_pos()) && (tmp_min_stop<=ars.stop_pos()) ){
                        alreadyFound=true;
                        break;
                    } 
                }
                
                if(alreadyFound==false){
                    // stop is exclusive, hence stop-1.
                    String seq=BWA_seq_chrom_index_location(chr_name, "+",start, stop-1);
                    
                    // A window cut short at the block ends, or an empty extraction, cannot hold
                    // the whole query and is skipped.
                    if(seq.length()>=query.length()){
                        // The window is kept only when the value makeMatrix returns is at most
                        // numMisMatch.
                        int misM=Smith_waterman.makeMatrix(query,seq);
                        if(misM<=numMisMatch){
                            Smith_waterman.trackBack();
                            ArrayList<algn_result_str> ars_array=Smith_waterman.getResult();
                            for(algn_result_str ars: ars_array){
                                // Aligner coordinates are 0-based offsets in the window, both
                                // inclusive, so start is added to turn them into chromosome positions.
                                ars.startPos(start+ars.start_pos());
                                ars.stopPos(start+ars.stop_pos());
                                // genome_str gets the block's own bases over the final aligned
                                // span.
                                String str=BWA_seq_chrom_index_location(chr_name, "+", ars.start_pos(), ars.stop_pos());
                                ars.genome_str(str);
                                ret.add(ars);
                            }
                        }
                    }
                }
            }
            
        }

        return ret;
    }

    /**
     * Returns 1-based block positions of match starts, at most max_multipleMatching of them and in
     * BWT row order, or an empty list when the block is unknown or not loaded.
     */
    public ArrayList<Integer> BWA_query_chrom_plus_only(String chr_name, String query, int max_multipleMatching) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int chr_no = chr_name2no(chr_name);
        if (chr_no == -1) {
            System.out.println("chrosome name(" + chr_name + ")  does not exist");
            return result;
        }
        if (index[chr_no] == null) {
            System.out.println("the chrom " + chr_name + " has not loaded");
            return result;
        }

        // The search starts from rows 0..length; an empty query leaves this range unchanged, so
        // each of its rows becomes a hit up to the cap.
        int bot = 0, top = chrList.get(chr_no).getLen();

        int[] nt_left_col_start = chrList.get(chr_no).get_nt_left_col_start();
        // backward search narrowing the BWT row range
        for (int i = query.length() - 1; i >= 0 && top >= bot; i--) {
            char now_nt = query.charAt(i);
            // bot counts occurrences strictly before the old bot (row -1 counts as 0), top counts
            // through the old top; top < bot ends the loop and means no match.
            bot = nt_left_col_start[DNA.indexOf(now_nt)] + getAccumulateNT(chr_no, bot - 1, now_nt);
            top = nt_left_col_start[DNA.indexOf(now_nt)] + getAccumulateNT(chr_no, top, now_nt) - 1;
        }
        // Example: 50 matching rows with a cap of 10 keep rows bot..bot+9 only; a cap of 0 keeps
        // none.
        if (top - bot + 1 > max_multipleMatching) {
            top = bot - 1 + max_multipleMatching;
        }

        for (int i = bot; i <= top; i++) {
            int new_i = i, num_extented_nt = 0;
            // LF-walks left until a sampled row; stopping at the '$' row is needed because its
            // left character is '$', which has no FM column.
            while (new_i % chrList.get(chr_no).SA_interval != 0 && new_i != chrList.get(chr_no).dollar_row) {
                num_extented_nt++;
                char left_extend_nt = get_right_col_NT(chr_no, new_i);
                new_i = nt_left_col_start[DNA.indexOf(left_extend_nt)] + getAccumulateNT(chr_no, new_i, left_extend_nt) - 1;
            }
            if (new_i == chrList.get(chr_no).dollar_row) {
                // The '$' row is the suffix at position 1, so after n steps the match starts at
                // 1+n.
                int pos = 1 + num_extented_nt;
                result.add(pos);
            } else {
                // The sampled row's value plus the steps taken, since each LF step moved one base
                // to the left.
                int pos = index[chr_no].SA[new_i / chrList.get(chr_no).SA_interval] + num_extented_nt;
                result.add(pos);
            }
        }
        return result;
    }
    
    private boolean already_in_query(Set<intRange_str> all_ranges,intRange_str range){
        for(intRange_str is:all_ranges){
            if(is.include(range)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when the hit [pos, pos+len) on chrom lies inside a recorded hit's genome span, whose
     * length is its query range's stop minus start. Example: range [2,12) at 500 spans 500..509,
     * so a hit at 503 of length 4 is inside.
     */
    private boolean already_in_result(TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> result,String chrom,int pos,int len){
        for(intRange_str is:result.keySet()){
            int key_len=is.stop-is.start;
            for(String key_chr:result.get(is).keySet()){
                if(key_chr.equals(chrom)){
                    for(int key_pos:result.get(is).get(key_chr)){
                        if(key_pos<=pos && key_pos+key_len>=pos+len){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maximal exact stretches of the query on both strands, keyed by query range [start, stop) and
     * then by block name.
     */
    public TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> BWA_query_all_sub(String query_str, int min_subseq_len, int max_multipleMatching) throws IOException {
        TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> ret = BWA_query_all_sub_plus_only(query_str, min_subseq_len, max_multipleMatching);
        
        // Minus-strand ranges are found as positions in the reverse-complemented query: [s, e)
        // there is [len-e, len-s) of the query itself. The genomic positions are negated.
        String query_rev = toMinusStrand(query_str);
        TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> ret_rev = BWA_query_all_sub_plus_only(query_rev, min_subseq_len, max_multipleMatching);

        for (intRange_str rev_range : ret_rev.keySet()) {
            TreeMap<String, ArrayList<Integer>> rev_hits = ret_rev.get(rev_range);
            intRange_str range = new intRange_str(query_str.length() - rev_range.stop, query_str.length() - rev_range.start);
            // Lookup uses the map's cmp_intRange ordering; when a plus entry already has this
            // range, minus positions are appended after its plus ones.
            TreeMap<String, ArrayList<Integer>> hits = ret.get(range);
            if (hits == null) {
                hits = new TreeMap<String, ArrayList<Integer>>();
            }
            for (String chrom : rev_hits.keySet()) {
                ArrayList<Integer> rev_positions = rev_hits.get(chrom);
                ArrayList<Integer> minus_positions = new ArrayList<Integer>();
                for (int i : rev_positions) {
                    minus_positions.add(-i);
                }

                if (hits.get(chrom) == null) {
                    hits.put(chrom, minus_positions);
                } else {
                    hits.get(chrom).addAll(minus_positions);
                }
            }
            ret.put(range, hits);
        }
        return ret;
    }

    /**
     * Slides a window of min_subseq_len over the query, looks each window up exactly in all blocks
     * and extends each new hit base by base both ways. It records the extended query range with
     * the genome position of its first base, and expects lowercase a, c, g, t, since raw
     * characters are compared with extracted sequence.
     */
    public TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> BWA_query_all_sub_plus_only(String query_str, int min_subseq_len, int max_multipleMatching) throws IOException {
        TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>> result = new TreeMap<intRange_str, TreeMap<String, ArrayList<Integer>>>(new cmp_intRange());
        
        if(min_subseq_len-1>query_str.length()-min_subseq_len){
            System.err.println("sequence too short (>2*min_subseq_len-1):"+Integer.toString(2*min_subseq_len-1));
        }
        
        // Windows start at min_subseq_len-1 and end at the query's end. Example: length 10, min 4
        // gives starts 3 to 6; a query shorter than 2*min_subseq_len-1 has none, after the message
        // above.
        for(int i=min_subseq_len-1;i<=query_str.length()-min_subseq_len;i++){
            String query=query_str.substring(i,i+min_subseq_len);
            
            TreeMap<String,ArrayList<Integer>> chr_result=BWA_query_plus_only(query,max_multipleMatching);
            
            for(String chrom:chr_result.keySet()){
                for(Integer pos:chr_result.get(chrom)){
                    if(already_in_result(result,chrom,pos,min_subseq_len)){continue;}
                    
                    // Bases left in the query after the window, the most the match can grow to the
                    // right.
                    int max_extend_right=query_str.length()-i-min_subseq_len;
                    String down_stream="";
                    int extend_right=0;
                    // Extends the exact match rightwards as far as the query and the block allow,
                    // stopping at the first mismatch.
                    down_stream=BWA_seq_chrom_index_location(chrom, "+", pos+min_subseq_len, Math.min(chrList.get(chr_name2no(chrom)).getLen(), pos+min_subseq_len+max_extend_right-1));
                    // When max_extend_right is 0 the requested stop falls before its start,
                    // extraction returns "" and nothing is added.
                    for(;extend_right<down_stream.length();extend_right++){
                        if(query_str.charAt(i+min_subseq_len+extend_right)!=down_stream.charAt(extend_right)){break;}
                    }
                    
                    // Up to i bases can be added on the left, and the upstream text is compared
                    // from its last base backwards. At position 1 the stop pos-1 is 0, below the
                    // start 1, so nothing is extracted.
                    int max_extend_left=i;
                    int extend_left=0;
                    String up_stream="";
                    
                    up_stream=BWA_seq_chrom_index_location(chrom, "+", Math.max(1, pos-max_extend_left), pos-1);
                    for(;extend_left<up_stream.length();extend_left++){
                        if(query_str.charAt(i-extend_left-1)!=up_stream.charAt(up_stream.length()-extend_left-1)){break;}
                    }
                    
                    // The range is half-open in query coordinates, and the position moves left by
                    // the same extension so it marks the range's first base.
                    intRange_str range=new intRange_str(i-extend_left,i+min_subseq_len+extend_right);
                    TreeMap<String,ArrayList<Integer>> hits=result.get(range);
                    if(hits==null){hits=new TreeMap<>();}
                    ArrayList<Integer> positions=hits.get(chrom);
                    if(positions==null){positions=new ArrayList<>();}
                    positions.add(pos-extend_left);
                    hits.put(chrom,positions);
                    result.put(range,hits);
                }
            }
        }
        
        return result;
    }

    /**
     * Both-strand exact search in every block, keyed by block name; a block not loaded contributes
     * an empty list.
     */
    public TreeMap<String, ArrayList<Integer>> BWA_query(String query_str, int max_multipleMatching) {
        TreeMap<String, ArrayList<Integer>> chr_result = new TreeMap<String, ArrayList<Integer>>();
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            chr_result.put(chrList.get(chr_no).chr, BWA_query_chrom(chrList.get(chr_no).getChr(), query_str, max_multipleMatching));
        }
        return chr_result;
    }

    /**
     * Plus-strand counterpart of BWA_query, with the same keys and loading rule.
     */
    public TreeMap<String, ArrayList<Integer>> BWA_query_plus_only(String query_str, int max_multipleMatching) {
        TreeMap<String, ArrayList<Integer>> chr_result = new TreeMap<String, ArrayList<Integer>>();
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            chr_result.put(chrList.get(chr_no).chr, BWA_query_chrom_plus_only(chrList.get(chr_no).getChr(), query_str, max_multipleMatching));
        }
        return chr_result;
    }

    // occurrences of nt in the BWT up to row_no, from the nearest FM checkpoint
    private int getAccumulateNT(int chr_no, int row_no, char nt) {
        if (row_no == -1) {
            return 0;
        }
        // FM row k holds counts through BWT row k*FM_interval, so only the rows after it up to
        // row_no are scanned. Example: interval 64 and row 130 use checkpoint 2 (row 128) and scan
        // rows 129 and 130.
        int checkPoint_no_in_FM = row_no / chrList.get(chr_no).FM_interval;
        int checkPoint_no_in_BWT = checkPoint_no_in_FM * chrList.get(chr_no).FM_interval;
        int nt_in_gap = numNT_in_bwt_region(chr_no, checkPoint_no_in_BWT + 1, row_no + 1, nt);
        return index[chr_no].FM[checkPoint_no_in_FM][DNA.indexOf(nt)] + nt_in_gap;
    }

    /**
     * Counts nt in BWT rows bwt_start up to but not including bwt_stop; the '$' row never matches
     * a base.
     */
    int numNT_in_bwt_region(int chr_no, int bwt_start, int bwt_stop, char nt) {
        int nt_in_gap = 0;
        for (int i = bwt_start; i < bwt_stop; i++) {
            if (nt == get_right_col_nt(chr_no, i)) {
                nt_in_gap++;
            }
        }
        return nt_in_gap;
    }

    /**
     * Same lookup as get_right_col_nt, but it decodes the whole byte and picks one character; the
     * '$' row overrides whatever bits are stored there.
     */
    private char get_right_col_NT(int chr_no, long bwt_pos) {
        if (chrList.get(chr_no).dollar_row == bwt_pos) {
            return '$';
        } else {
            long adjusted_bwt_pos = bwt_pos / 4;
            String str = byte2nt(index[chr_no].bwt[(int) adjusted_bwt_pos]);
            return str.charAt((int) bwt_pos % 4);
        }
    }

    private String get_right_col_NTs(int chr_no, int bwt_start, int bwt_stop) {
        String result = "";
        int adjusted_bwt_start = bwt_start / 4 * 4;
        int left_trim_len = bwt_start - adjusted_bwt_start;
        int adjusted_bwt_stop = (int) Math.ceil(bwt_stop / 4.0) * 4;
        for (int i = adjusted_bwt_start / 4; i < adjusted_bwt_stop / 4; i++) {
            result = result + byte2nt(index[chr_no].bwt[i]);
        }
        int pos_dollar = chrList.get(chr_no).dollar_row - adjusted_bwt_start;
        if (pos_dollar >= 0 && pos_dollar < result.length()) {
            result = result.substring(0, pos_dollar) + "$" + result.substring(pos_dollar + 1);
        }
        result = result.substring(left_trim_len, left_trim_len + (bwt_stop - bwt_start));
        return result;
    }

    // each byte packs four nucleotides, two bits each, most significant first
    private String byte2nt(byte b) {
        // The mask keeps two bits after each shift; byte 00011011 decodes to "acgt".
        String result = Character.toString(DNA.charAt((b >> 6) & Byte.parseByte("00000011", 2)));
        result += Character.toString(DNA.charAt((b >> 4) & Byte.parseByte("00000011", 2)));
        result += Character.toString(DNA.charAt((b >> 2) & Byte.parseByte("00000011", 2)));
        result += Character.toString(DNA.charAt(b & Byte.parseByte("00000011", 2)));
        return result;
    }

    /**
     * Row bwt_no sits in byte bwt_no/4 with the first row in the high bits; row 9 is byte 2
     * shifted right by 4.
     */
    private char get_right_col_nt(int chr_no, int bwt_no) {
        if (chrList.get(chr_no).dollar_row == bwt_no) {
            return '$';
        } else {
            byte b = index[chr_no].bwt[bwt_no / 4];
            return DNA.charAt((b >> 2 * (3 - bwt_no % 4)) & Byte.parseByte("00000011", 2));
        }
    }

    /**
     * Reverse complement by placeholder swaps, so c/g and a/t exchange without overwriting each
     * other; "aacg" gives "cgtt". Only lowercase letters are complemented.
     */
    public String toMinusStrand(String seq) {
        String reverse = new StringBuffer(seq).reverse().toString();
        return reverse.replace("c", "@").replace("g", "c").replace("@", "g")
                .replace("a", "#").replace("t", "a").replace("#", "t");
    }

    public int numChr() {
        return chrList.size();
    }

    public chrInfo getChrInfo(int chr_no) {
        return chrList.get(chr_no);
    }

    /**
     * Case-insensitive, first match in profile order; -1 when no block matches, including for
     * null.
     */
    public int chr_name2no(String chr_name) {
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            if (chrList.get(chr_no).chr.equalsIgnoreCase(chr_name)) {
                return chr_no;
            }
        }
        return -1;
    }
}
