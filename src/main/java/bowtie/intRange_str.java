/*
 * An integer range with a start and a stop. The test code passes them to substring, so there stop
 * acts as exclusive.
 */
package bowtie;

public class intRange_str 
{
	int start, stop;
	
        public int start() 
        {
            return start;
        }

        public int stop() 
        {
            return stop;
        }

    	public intRange_str(int start, int stop)    
    	{
            this.start = start;
            this.stop = stop;
    	}

        /**
         * True when r lies within this range, with equal ends included.
         */
        public boolean include(intRange_str r)
        {
            if(start<=r.start && stop>=r.stop)
                return true;
            else
                return false;
        }
        
       @Override
       public String toString()
       {
           return start+","+stop;
       }
       
       int len()
       {
           return stop-start;
       }
}
