package bowtie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command-line entry that builds the index files for one FASTA file and then runs a fixed test
 * query.
 */
public class Build_bwt_idx 
{
    public static void main(String[] args) throws IOException
    {
        create_BWT_Index cbi=null;

        int first_arg_no=0;
        // Backslashes become '/' so the output folder can be cut at the last '/' for both path
        // styles. With no argument the path is empty, so the argument-count check below reports it.
        String dir=args.length>0 ? args[0].replace("\\","/") : "";        
        
        // Without a '/' in the path, output goes to the current directory.
        String output_folder = ".";
        if(dir.contains("/"))
            output_folder=dir.substring(0,dir.lastIndexOf("/"));
        
        // With only the FASTA path given, the FM interval defaults to 448 and the SA interval to
        // 32.
        if(args.length-first_arg_no==1)
        {
            cbi=new create_BWT_Index(args[first_arg_no], output_folder, 448, 32);
        }
        else if(args.length-first_arg_no==3)
        {            
            int FM_interval=Integer.parseInt(args[first_arg_no+1]);
            int SA_interval=Integer.parseInt(args[first_arg_no+2]);
            cbi=new create_BWT_Index(args[first_arg_no], output_folder, FM_interval, SA_interval);
        }
        else
        {
            System.err.println("args.length is not 1 or 3");
            System.exit(-1);
        }
        
        try 
        {
            // cbi is never null here, because any other argument count exits above.
            cbi.createIdx();
            cbi.close();
        } catch (IOException ex) 
        {
            Logger.getLogger(Build_bwt_idx.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(-1);
        }
        
        // Loads the index just written and runs a check query on it.
        bowtie_index bi=new bowtie_index(output_folder);
        bi.load_all_chrom();
        String query="t";
        TreeMap<String,ArrayList<Integer> > ret=bi.BWA_query(query, 3);
        for(String key:ret.keySet())
            System.out.println(key+" "+ret.get(key));
    }
    
    /**
     * Splits every multi-record .fa/.fasta file in genome/<assembly> into one file per record,
     * named by the first word of its header.
     */
    static void seperate_chr_by_chr(String assembly) throws FileNotFoundException, IOException
    {
        File assembly_directory = new File("genome/"+assembly);
        String[] files = assembly_directory.list();
        if(files==null)
            throw new FileNotFoundException(assembly_directory.getPath());
        BufferedReader br;
        BufferedWriter bw;
        String line;
        boolean mult_chr_in_one_file;
        
        for(String str:files)
        {            
            // endsWith("fa") already matches ".fa"; ".fasta" needs its own check.
            if(!str.endsWith("fa") && !str.endsWith("fasta"))
                continue;
            
            br=new BufferedReader(new FileReader("genome/"+assembly+"/"+str));
            mult_chr_in_one_file=false;
            // The first line is taken as the header, so finding any later '>' means the file holds
            // more than one record.
            line=br.readLine();             
            while ((line = br.readLine()) != null)
            {
                if(line.startsWith(">"))
                {
                    mult_chr_in_one_file=true;
                    break;
                }
            }
            br.close();
           
            if(mult_chr_in_one_file)
            {
                // Renaming to ".tmp" removes the "fa" ending, so later runs skip the original. It is
                // renamed before the split, so a record named like the file cannot overwrite it.
                new File("genome/"+assembly+"/"+str).renameTo(new File("genome/"+assembly+"/"+str+".tmp"));
                br=new BufferedReader(new FileReader("genome/"+assembly+"/"+str+".tmp"));
                bw=null;
                while ((line = br.readLine()) != null)
                {
                    if(line.startsWith(">"))
                    {
                        if(bw!=null) 
                            bw.close();
                        
                        String[] strarray=line.substring(1).split("\\s+");
                        // A file with that name is only reported, then overwritten.
                        if(new File("genome/"+assembly+"/"+strarray[0]+".fa").exists())
                            System.err.println("there are multiple chrosomes with the same name"+strarray[0]);

                        bw=new BufferedWriter(new FileWriter("genome/"+assembly+"/"+strarray[0]+".fa"));
                    }
                    // The header line is copied too, so each output is itself a valid FASTA file.
                    // Lines before the first header belong to no record and are skipped.
                    if(bw!=null)
                        bw.write(line+"\n");
                }
                if(bw!=null)
                    bw.close();
                br.close();
            }
            
        }
    }
}
