package SmithWaterman;

import java.util.ArrayList;

/**
 * Aligns a whole query against any stretch of a genome window, counting mismatched, inserted and
 * deleted bases. Call makeMatrix, then trackBack, then getResult.
 */
public class SM_bowtie2 
{
    String query, seq;
    int[][] matrix;
    /**
     * A mismatch costs unit and a gap unit+1, with unit larger than any number of gaps, so
     * cost/unit is the number of edits and among equal edits the alignment with fewer gaps wins.
     */
    int unit;
    /**
     * Window column where the best alignment ends.
     */
    int best_col;
    ArrayList<algn_result_str> result=new ArrayList<algn_result_str>();

    /**
     * Fills the matrix and returns the fewest edits of the best alignment. Row 0 is free, so the
     * query may start anywhere in seq, and the best cell of the last row is where it ends.
     */
    public int makeMatrix(String query, String seq)
    {
        this.query=query;
        this.seq=seq;
        unit=query.length()+seq.length()+1;
        matrix=new int[query.length()+1][seq.length()+1];
        for(int i=1; i<=query.length(); i++)
        {
            matrix[i][0]=i*(unit+1);
            for(int j=1; j<=seq.length(); j++)
            {
                int diag=matrix[i-1][j-1]+(query.charAt(i-1)==seq.charAt(j-1) ? 0 : unit);
                matrix[i][j]=Math.min(diag, Math.min(matrix[i-1][j], matrix[i][j-1])+unit+1);
            }
        }
        best_col=0;
        for(int j=1; j<=seq.length(); j++)
        {
            if(matrix[query.length()][j]<matrix[query.length()][best_col])
                best_col=j;
        }
        return matrix[query.length()][best_col]/unit;
    }

    /**
     * Walks back from the best cell to row 0, preferring the diagonal, and keeps the alignment
     * with its 0-based first and last window offsets.
     */
    public void trackBack()
    {
        result.clear();
        StringBuilder query_algn=new StringBuilder();
        StringBuilder genome_algn=new StringBuilder();
        int i=query.length(), j=best_col;
        while(i>0)
        {
            if(j>0 && matrix[i][j]==matrix[i-1][j-1]+(query.charAt(i-1)==seq.charAt(j-1) ? 0 : unit))
            {
                query_algn.append(query.charAt(--i));
                genome_algn.append(seq.charAt(--j));
            }
            else if(matrix[i][j]==matrix[i-1][j]+unit+1)
            {
                // a query base with no genome base
                query_algn.append(query.charAt(--i));
                genome_algn.append('-');
            }
            else
            {
                // a genome base with no query base
                query_algn.append('-');
                genome_algn.append(seq.charAt(--j));
            }
        }
        result.add(new algn_result_str(j, best_col-1, matrix[query.length()][best_col]/unit,
                query_algn.reverse().toString(), genome_algn.reverse().toString()));
    }

    public ArrayList<algn_result_str> getResult()
    {
        return result;
    }
}
