/*
 * Parses a space-separated list of NAME=VALUE pairs into a map. Tokens without '=' are skipped,
 * and a repeated name keeps its last value.
 */
package squish;

import java.util.HashMap;
import java.util.Map;

public class BuildSquishEnv{
	private String envvar;
    public BuildSquishEnv(String envvar) {
        this.envvar=envvar;
    }
    public Map<String,String> map(){
    	Map<String,String> env_map = new HashMap<String,String>();
    	if(envvar.length()>0){
    		if(envvar.contains(" ")){
    			String[] vars = envvar.split(" ");
        		for(int i=0;i<vars.length;i++)
        		{
        			if(vars[i].contains("="))
        			{
        				// The -1 limit keeps a trailing empty value, so "A=" maps A to "". In
        				// "A=b=c", only "b" is kept.
        				String[] parts = vars[i].split("=", -1);
            			env_map.put(parts[0],parts[1]);
        			}
        		}
    		}
    		else if(envvar.contains("=")){
    			String[] parts = envvar.split("=", -1);
    			env_map.put(parts[0],parts[1]);
    		}
    	}
			
    	return env_map;
    }
}
