package com.zalberio.mjm.io;

import java.io.File;
import java.util.Vector;

/**
 * This is a Request Instruction for the MapJava Module. It means that
 * the server should list its file system roots.
 * <p>
 * 
 */
public class RootDrivesRequest extends MJMRequestImpl
{

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public RootDrivesRequest()
	{
		// no external params
	}


	// --------------------------------
    //  p r o c e s s
   	// --------------------------------
    public MJMResponse process() throws Exception
    {
        return new RootDrivesResponse(File.listRoots());
    }

	/** Lists drive A: and every existing drive from C: to Z:
	 * without using File.listRoots().
	 */
	private static final File[] getRootsHack()
	{
		Vector v = new Vector();
	   
		v.addElement(new File("A:\\"));
		for (int i = 67; i <= 90; i++)
		{
			char[] s = { (char)i, ':', '\\' };
			
			File f = new File(new String(s));
			if (f != null && f.exists()) v.addElement(f);
		}
	   
		File[] res = new File[v.size()];
		v.copyInto(res);
	   
		return res;
	}

}
