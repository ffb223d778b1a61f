/*
 * Builds a BWT index from a FASTA file. createIdx joins the records into blocks and writes each
 * block's sequence to _tmp_N.fa. For each block, write_media_tmp packs the sequence at 2 bits per
 * nucleotide, sorts all suffix positions and writes a text table of sorted rows. write_index turns
 * that table into three memory-mapped files: the packed BWT column, sampled suffix positions and
 * sampled cumulative nucleotide counts. The counts and '$' row gathered there are then written per
 * block to FM_profile.idx, and close must come last to flush that profile.
 */
package bowtie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class create_BWT_Index 
{
    /**
     * The nucleotide alphabet in code order: the index 0..3 is the 2-bit code (a=0, c=1, g=2,
     * t=3), used by nt2bit and to index the count arrays.
     */
    String DNA="acgt";
    String raw_fa_fname;
    String output_folder;
    /**
     * One entry per block, in file order, so entry i matches _tmp_i.fa.
     */
    ArrayList<chrInfo> chrList=new ArrayList<chrInfo>();
    /**
     * Stays open from createIdx until close; each block appends one section.
     */
    BufferedWriter bw_FM_profile;
    /**
     * Default sampling intervals; both constructors overwrite them.
     */
    int SA_interval=3;
    int FM_interval=3;
    
    /**
     * Packed sequence buffers, one slot per num_cpu. Block i uses slot i%num_cpu and replaces
     * whatever an earlier block left there.
     */
    byte[][] whole_bytes;
    int num_cpu=1;
    
    public create_BWT_Index(String raw_fa_fname, String output_folder, int FM_interval, int SA_interval)
    {
        this.raw_fa_fname=raw_fa_fname;
        this.output_folder=output_folder;
        this.FM_interval=FM_interval;
        this.SA_interval=SA_interval;
    }
    
    /**
     * num_cpu sets how many packed buffers whole_bytes holds. It must be at least 1, because block
     * numbers are taken modulo it.
     */
    public create_BWT_Index(String raw_fa_fname, String output_folder, int FM_interval, int SA_interval, int num_cpu)
    {
        this.raw_fa_fname=raw_fa_fname;
        this.output_folder=output_folder;
        this.FM_interval=FM_interval;
        this.SA_interval=SA_interval;
        this.num_cpu=num_cpu;
    }
    
    /**
     * Splits the input into blocks, then builds and writes each block's index. output_folder must
     * exist, because every file is created there.
     */
    public void createIdx() throws IOException
    {
        whole_bytes=new byte[num_cpu][];
        bw_FM_profile=new BufferedWriter(new FileWriter(output_folder+"/FM_profile.idx"));
        
        BufferedReader br=new BufferedReader(new FileReader(raw_fa_fname));
        String line=br.readLine();        
        // Only the first line is checked; if it is not a header the process ends.
        if(!line.startsWith(">"))
        {
            System.err.println(raw_fa_fname+" not fasta format");
            System.exit(-1);
        }

        // The sum of the record lengths already placed in the current block. It is a long so the
        // overflow test cannot wrap.
        long total_length=0;        
        // The number of sequence characters in the current record.
        int length=0;
        int tmp_no=0;   
        
        String[] strarray=line.split("\\s+");        
        // The record name is the header's first word without '>', with '/' and ':' turned into
        // '_'. A block takes this name, which then becomes part of its output file names.
        String current_chr_name=strarray[0].substring(1).replace("/", "_").replace(":", "_");
        
        BufferedWriter bw=new BufferedWriter(new FileWriter(output_folder+"/_tmp_"+tmp_no+".fa"));
        tmp_no++;
        
        chrInfo chrinf=new chrInfo(current_chr_name, FM_interval, SA_interval);
        
        // Collects the current record's lines without line breaks, so each record becomes one line
        // of the block file.
        StringBuilder sb=new StringBuilder();
        while ((line = br.readLine()) != null)
        {
            if(line.startsWith(">"))
            {
                // Here length is still the record that just ended. A non-empty block is closed
                // when that record would leave no room in an int for the extra '$' row, as for the
                // last record below; the record then starts a new block, which is named after it.
                if(total_length>0 && total_length+length>Integer.MAX_VALUE-2)
                {
                    bw.close();                     
                    chrinf.length=(int)total_length;
                    chrList.add(chrinf);
                    
                    bw=new BufferedWriter(new FileWriter(output_folder+"/_tmp_"+tmp_no+".fa"));
                    tmp_no++;
                    
                    total_length=0;
                    chrinf=new chrInfo(current_chr_name, FM_interval, SA_interval);
                }
                
                // The ended record is listed, with its own length, in whichever block is current
                // after the split check. This lets coordinates later be mapped back to records.
                orig_chr_str ocs=new orig_chr_str(current_chr_name,length);
                chrinf.orig_chr.add(ocs);
                
                total_length+=length;
                
                // Records in a block file are separated only by newlines, which write_media_tmp
                // drops, so the block's sequence is its records joined end to end.
                bw.write(sb.toString()+"\n");
                sb.setLength(0);
                
                length=0;  
                
                strarray=line.split("\\s+");
                current_chr_name=strarray[0].substring(1).replace("/", "_").replace(":", "_");

                continue;
            }
            
            length+=line.length();
            sb.append(line);
        }
        
        // The same split check for the last record, which no header follows.
        if(total_length>0 && total_length+length>Integer.MAX_VALUE-2 )
        {
            bw.close();            
            chrinf.length=(int)total_length;
            chrList.add(chrinf);

            bw=new BufferedWriter(new FileWriter(output_folder+"/_tmp_"+tmp_no+".fa"));
            tmp_no++;
            total_length=0;
            chrinf=new chrInfo(current_chr_name, FM_interval, SA_interval);
        }
        
        orig_chr_str ocs=new orig_chr_str(current_chr_name,length);
        chrinf.orig_chr.add(ocs);

        total_length+=length;

        bw.write(sb.toString()+"\n");
        sb.setLength(0);
        
        br.close();
        bw.close();
        
        // The checks above keep a block of more than one record within Integer.MAX_VALUE-2
        // nucleotides, so the cast keeps the value and length+1 rows fit in an int.
        chrinf.length=(int)total_length;
        chrList.add(chrinf);
        
        // Blocks are built one after another, and i doubles as the _tmp_ file number, matching the
        // order in which the files were created.
        for(int i=0; i<chrList.size(); i++)
        {
            chrInfo ci=chrList.get(i);
            write_media_tmp(ci, i);
        }

        // Runs only after every block is indexed, because write_index fills the counts and
        // dollar_row that the profile prints.
        for(chrInfo ci: chrList)
        {
            write_FM_profile(ci);
        }
    }
    
    /**
     * Packs one block into its buffer slot, sorts its suffixes and writes the sorted-row table,
     * then calls write_index on it.
     */
    void write_media_tmp(chrInfo chrinf, int tmp_no) throws IOException
    {        
        String current_chr_name=chrinf.getChr();
        int cpu_no=tmp_no%num_cpu;
                
        // The previous array in this slot is dropped and a collection is requested before
        // allocating, so two large blocks need not be held at once.
        whole_bytes[cpu_no]=null;
        System.gc();
        
        // Four nucleotides per byte: length/4 bytes, plus one for a partial last byte, plus a
        // final all-zero byte that the comparators read just past the last nucleotide to detect
        // the end. For length 6 that is 3 bytes: nucleotides 0-3, nucleotides 4-5, then the zero
        // byte.
        whole_bytes[cpu_no]=new byte[chrinf.length/4+2];
       
        Random random=new Random();        
        BufferedReader br_tmp=new BufferedReader(new FileReader(output_folder+"/_tmp_"+tmp_no+".fa"));
        String line;
        int rec_no=0;        
        while((line=br_tmp.readLine())!=null)
        {
            line=line.toLowerCase();
            for(int i=0; i<line.length(); i++)
            {
                // Each new nucleotide is shifted in at the low end of its byte, so after four the
                // first one sits in the top two bits; for example "acgt" packs to 00011011.
                int idx=rec_no>>2;
                whole_bytes[cpu_no][idx]<<=2;
                switch(line.charAt(i))
                {
                    case 'a':
                        break;
                    case 'c':
                        whole_bytes[cpu_no][idx]|=0x01;
                        break;
                    case 'g':
                        whole_bytes[cpu_no][idx]|=0x02;
                        break;
                    case 't':
                        whole_bytes[cpu_no][idx]|=0x03;
                        break;
                    default:
                        // any other character is replaced by a random a, c or g
                        int rn=random.nextInt(3);
                        whole_bytes[cpu_no][idx]|=rn;
                        break;
                }
                    
                rec_no++;
            }            
        }
        
        br_tmp.close();
        // Moves the nucleotides of a partial last byte up to the top bits, as in full bytes. With
        // 6 nucleotides shiftNum is 2 and byte 1 shifts by 4. When the count is a multiple of 4
        // the shift is 8, which leaves that still-empty byte at zero.
        int shiftNum=4-rec_no%4;        
        whole_bytes[cpu_no][whole_bytes[cpu_no].length-2]<<=(2*shiftNum);
        
        // Suffix start positions 0..length-1, sorted below into suffix order. The empty suffix is
        // written separately as the first row.
        Integer[] positions=new Integer[chrinf.length];
        for(int i=0; i<positions.length; i++)
            positions[i]=i;
        
        Arrays.sort(positions, new position_cmp(cpu_no));
        
        BufferedWriter bw_media=new BufferedWriter(new FileWriter(output_folder+"/"+current_chr_name+".media_tmp"));
                
        int num=chrinf.length+1;
        // Row 0 is the '$' suffix: its 1-based position is length+1, its first column is '$', and
        // the last nucleotide precedes it.
        bw_media.write(num+"\t$\t"+getSubSeq(chrinf.length-1, cpu_no)+"\t$\n");
        
        // Each line holds the 1-based start, the first nucleotide, the preceding nucleotide (the
        // BWT character), then up to 20 nucleotides of the suffix, clipped at the block end.
        // write_index reads only the first and third fields.
        for(int j=0; j<chrinf.length;j++)
        {
            num=positions[j]+1;
            String suffix_head="\t"+getSubSeq1(positions[j], Math.min(chrinf.length, positions[j]+20), cpu_no);
            // The suffix at position 0 has no preceding nucleotide, so '$' is its BWT character.
            if(positions[j]==0)
                bw_media.write(num+"\t"+getSubSeq(positions[j], cpu_no)+"\t$"+suffix_head+"\n");
            else
                bw_media.write(num+"\t"+getSubSeq(positions[j], cpu_no)+"\t"+getSubSeq(positions[j]-1, cpu_no)+suffix_head+"\n");
        }

        bw_media.close();
        // Reads back the table just written, so it must come after bw_media is closed.
        write_index(chrinf);         
    }  
    
    /**
     * Decodes the single nucleotide at pos.
     */
    String getSubSeq(int pos, int cpu_no)
    {
        return getSubSeq1(pos, pos+1, cpu_no);
    }
    
    /**
     * Decodes positions from start (inclusive) to stop (exclusive) out of the packed slot. If stop
     * is at or before start, the result is an empty string.
     */
    String getSubSeq1(int start, int stop, int cpu_no)
    {
        int byte_start_no=start/4;
        int bit_start=start%4;
        
        StringBuilder ret=new StringBuilder();
        while(ret.length()<stop-start)
        {
            int b=whole_bytes[cpu_no][byte_start_no]&0xff;
            // The shift is 6 for the first nucleotide in a byte and 0 for the fourth.
            b= (b>>(6-2*bit_start))&3;
            
            switch(b)
            {
                case 0:
                    ret.append("a");
                    break;
                case 1:
                    ret.append("c");
                    break;
                case 2:
                    ret.append("g");
                    break;
                case 3:
                    ret.append("t");
                    break;
            }
            
            bit_start++;
            if(bit_start==4)
            {
                byte_start_no++;
                bit_start=0;
            }
        }
        return ret.toString();
    }

    /**
     * Orders two suffix positions in slot idx the same way position_cmp.compare does.
     */
    int comparison(int idx, int o1, int o2)
    {
        int byte_no1=o1/4;
        int bit_no1=o1%4;

        int byte_no2=o2/4;
        int bit_no2=o2%4;
        
        int c=0;
        while(c==0)
        {
            byte b1=(byte)(whole_bytes[idx][byte_no1]<<(2*bit_no1));
            b1|=( (whole_bytes[idx][byte_no1+1]&0xff) >>(8-2*bit_no1));
            byte b2=(byte)(whole_bytes[idx][byte_no2]<<(2*bit_no2));               
            b2|=((whole_bytes[idx][byte_no2+1]&0xff) >>(8-2*bit_no2));
            c=(b1&0xff)-(b2&0xff);

            byte_no1++;
            byte_no2++;
            if(byte_no1!=whole_bytes[idx].length-1 && byte_no2==whole_bytes[idx].length-1)
            {
                if(c==0)
                    return 1;
                return c;
            }
            
            if(byte_no1==whole_bytes[idx].length-1 && byte_no2!=whole_bytes[idx].length-1)
            {
                if(c==0)
                    return -1;
                return c;
            }
            
            if(byte_no1==whole_bytes[idx].length-1 && byte_no2==whole_bytes[idx].length-1)
            {                
                if(c==0)
                    return bit_no2-bit_no1;
                return c;
            }
        }
        return c;
    }
    
    /**
     * Orders the block's suffix start positions in slot idx lexicographically, four nucleotides at
     * a time. When two suffixes agree up to where one ends, the shorter sorts first.
     */
    class position_cmp implements Comparator<Integer>
    {
        int idx = 0;
        
        position_cmp(int idx)
        {
            this.idx = idx;
        }
        
        @Override
        public int compare(Integer o1, Integer o2) 
        {
            int byte_no1=o1/4;
            int bit_no1=o1%4;

            int byte_no2=o2/4;
            int bit_no2=o2%4;
            
            
            int c=0;
            while(c==0)
            {
                // Gathers the four nucleotides starting at o1 into one byte: the rest of its own
                // byte plus the top bits of the next. At bit 0 the next byte adds nothing. Codes
                // ascend a, c, g, t, so comparing the bytes unsigned gives lexicographic order.
                // Past a suffix's end the zero padding reads as 'a', and the end checks below
                // settle those ties.
                byte b1=(byte)(whole_bytes[idx][byte_no1]<<(2*bit_no1));

                b1|=( (whole_bytes[idx][byte_no1+1]&0xff) >>(8-2*bit_no1));

                byte b2=(byte)(whole_bytes[idx][byte_no2]<<(2*bit_no2));

                b2|=((whole_bytes[idx][byte_no2+1]&0xff) >>(8-2*bit_no2));
                c=(b1&0xff)-(b2&0xff);
                // Both windows advance by four nucleotides. Reaching the final zero byte means
                // that suffix has run out, so whichever reaches it first is the shorter suffix.
                byte_no1++;
                byte_no2++;
                if(byte_no1!=whole_bytes[idx].length-1 && byte_no2==whole_bytes[idx].length-1)
                {
                    // Equal so far and o2 ended first: o2 is shorter, so it sorts before o1.
                    if(c==0)
                        return 1;
                    return c;
                }
                
                if(byte_no1==whole_bytes[idx].length-1 && byte_no2!=whole_bytes[idx].length-1)
                {
                    if(c==0)
                        return -1;
                    return c;
                }
                
                if(byte_no1==whole_bytes[idx].length-1 && byte_no2==whole_bytes[idx].length-1)
                {                    
                    // Both ended within the same byte, so the later start (the larger bit number)
                    // is the shorter suffix and sorts first. For example, bits 1 and 3 give 3-1=2,
                    // which puts o1 after o2.
                    if(c==0)
                        return bit_no2-bit_no1;
                    return c;
                }
            }
            return c;
        }
    }
    
    /**
     * Renders a byte as eight binary digits with leading zeros; for example 0x1B gives 00011011.
     */
    private String printBinary(byte num)
    {
        int aux = Byte.toUnsignedInt(num);
        String binary = String.format("%8s", Integer.toBinaryString(aux)).replace(' ', '0');
    
        return binary;
    }
    
    /**
     * Appends one block's section to FM_profile.idx from the counts write_index gathered. length
     * is reset to the total nucleotide count, which equals the block length.
     */
    private void write_FM_profile(chrInfo chr_info) throws IOException
    {
        int[] nt_left_col_start=chr_info.get_nt_left_col_start();
        chr_info.setLen(nt_left_col_start[0]+nt_left_col_start[1]+nt_left_col_start[2]+nt_left_col_start[3]);
        
        bw_FM_profile.write(chr_info.getChr()+"\n");
        
        bw_FM_profile.write("top_Row\t"+chr_info.getLen()+"\n");
        // The 1-based first-column start row of each nucleotide. Row 0 is '$', so a starts at row
        // 1 and c starts after all the a rows. With counts 2, 1, 0, 3 the starts are 1, 3, 4, 4.
        bw_FM_profile.write("ACGT_startPos\t1");
        bw_FM_profile.write("\t"+Integer.toString(nt_left_col_start[0]+1));
        bw_FM_profile.write("\t"+Integer.toString(nt_left_col_start[0]+nt_left_col_start[1]+1));
        bw_FM_profile.write("\t"+Integer.toString(nt_left_col_start[0]+nt_left_col_start[1]+nt_left_col_start[2]+1)+"\n");
        
        bw_FM_profile.write("noOfRowOf$\t"+chr_info.dollar_row+"\n");
        bw_FM_profile.write("interval\t"+FM_interval+"\t"+SA_interval+"\n");
        
        bw_FM_profile.write("origial_chr\t"+chr_info.orig_chr.size()+"\t");
        for(orig_chr_str ocs:chr_info.orig_chr)
        {
            // The records in block order, written as name:length; their lengths sum to the block
            // length.
            bw_FM_profile.write(ocs.chr+":"+ocs.len+";");
        }
        bw_FM_profile.write("\n");
        bw_FM_profile.flush();        
    }
    
    /**
     * Converts the sorted-row table into the three mapped index files. There are length+1 rows,
     * and row 0 is the '$' suffix.
     */
    private void write_index(chrInfo chr_info) throws FileNotFoundException, IOException
    {
        
        FileChannel bwt_channel = FileChannel.open(Paths.get(output_folder+"/bwt."+chr_info.chr+".idx"),
                                            StandardOpenOption.CREATE, StandardOpenOption.READ,
                                            StandardOpenOption.WRITE);
        
        // One 2-bit code per row, four rows per byte, so 7 rows take 2 bytes.
        ByteBuffer bwt_buf=bwt_channel.map(FileChannel.MapMode.READ_WRITE, 0, (int) Math.ceil((chr_info.length+1)/(double)4));
        
        FileChannel SA_channel = FileChannel.open(Paths.get(output_folder+"/SA."+chr_info.chr+".idx"),
                                            StandardOpenOption.CREATE, StandardOpenOption.READ,
                                            StandardOpenOption.WRITE);
        
        // Samples rows 0, SA_interval, 2*SA_interval and so on. Rows 0..length hold
        // length/SA_interval+1 such multiples.
        ByteBuffer SA_buf=SA_channel.map(FileChannel.MapMode.READ_WRITE, 0, (chr_info.length/chr_info.SA_interval+1)*Integer.BYTES);
        
        FileChannel FM_channel = FileChannel.open(Paths.get(output_folder+"/FM."+chr_info.chr+".idx"),
                                            StandardOpenOption.CREATE, StandardOpenOption.READ,
                                            StandardOpenOption.WRITE);
        
        
        // Four int counts per sampled row, using the same sampling scheme as the SA file but with
        // FM_interval.
        ByteBuffer FM_buf=FM_channel.map(FileChannel.MapMode.READ_WRITE, 0, (chr_info.length/chr_info.FM_interval+1)*4*Integer.BYTES);
        BufferedReader br=new BufferedReader(new FileReader(output_folder+"/"+chr_info.chr+".media_tmp"));
        
        String line;
        int[] accumulated_nt=new int[4];
        
        byte b = 0;
        int rec_no=0;
        while ((line = br.readLine()) != null) 
        {
            String[]strarray=line.split("\t");
            char now_nt=strarray[2].charAt(0);

            // The '$' in the BWT column is stored with c's code but not counted. dollar_row lets a
            // reader tell that row apart.
            if(now_nt=='$')
            {
                chr_info.dollar_row=rec_no;
                now_nt='c';
            }
            else
            {
                // These per-nucleotide totals become the first-column starts in write_FM_profile.
                chr_info.nt_left_col_start[DNA.indexOf(now_nt)]++;
                accumulated_nt[DNA.indexOf(now_nt)]++;
            }

            // Stores the 1-based suffix start of each sampled row; the row-0 '$' suffix stores
            // length+1. A ByteBuffer writes ints big-endian by default.
            if(rec_no%SA_interval==0)
            {
                SA_buf.putInt(Integer.parseInt(strarray[0]));
            }

            // The counts include the current row, so a checkpoint at row r gives the a, c, g, t
            // totals over BWT rows 0..r.
            if(rec_no%FM_interval==0)
            {
                FM_buf.putInt(accumulated_nt[0]);
                FM_buf.putInt(accumulated_nt[1]);
                FM_buf.putInt(accumulated_nt[2]);
                FM_buf.putInt(accumulated_nt[3]);
            }

            // pack four 2-bit nucleotides per byte
            b=(byte)((b<<2)|nt2bit(now_nt));
            
            if((rec_no+1)%4==0)
            {
                bwt_buf.put(b);
                b=0;
            }

            rec_no++;
        }
        
        // A partial last byte is shifted so its codes start at the top bits, as in full bytes; 6
        // rows leave 2 codes, shifted by 4.
        if(rec_no%4!=0)
        {
            b<<=(2*(4-(rec_no%4)));
            bwt_buf.put(b);
        }

        br.close();        
        bwt_channel.close();
        SA_channel.close();
        FM_channel.close();
    }
    
    /**
     * Must follow createIdx so that the profile sections are flushed to disk.
     */
    public void close() throws IOException
    {
        bw_FM_profile.close();
    }
    
    /**
     * Returns the code 0..3 from DNA. A character outside that string would give -1, but
     * write_index only passes a, c, g or t here.
     */
    private byte nt2bit(char nt)
    {
        return (byte)DNA.indexOf(nt);
    }
}
