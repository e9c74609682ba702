/*
 * Fills a 90-entry table of signed byte pairs from a resource when the class is first initialized,
 * skipping the resource's first two bytes; a read failure leaves later entries zero.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class PairTable {
	static int[][] pairTable = new int [90][2];
	static{
	try
	{
		byte[] buf = new byte[2];

		InputStream in = new ByteArrayInputStream(GameMap.loadResource("/4096"));

		in.read(buf,0,2);

		for (int i = 0; i < 90; i++)
		{
			in.read(buf,0,2);
			pairTable [i][0] = buf[0];
			pairTable [i][1] = buf[1];
		}

		in.close();
	}
	catch (Exception ex) { }
	}	
}
