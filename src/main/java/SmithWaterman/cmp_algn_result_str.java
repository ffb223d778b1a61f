package SmithWaterman;

import java.util.Comparator;

/**
 * Orders hits by their place along the block whatever their strand: by the absolute start, then
 * the absolute stop.
 */
public class cmp_algn_result_str implements Comparator<algn_result_str>
{
    @Override
    public int compare(algn_result_str o1, algn_result_str o2) 
    {
        int ret=Math.abs(o1.start)-Math.abs(o2.start);
        if(ret==0)
            ret=Math.abs(o1.stop)-Math.abs(o2.stop);
        return ret;
    }
}
