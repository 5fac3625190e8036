/*
 * Holds 113 localized strings read as consecutive readUTF entries from the resource
 * "/<locale>.dat". loadLocale returns true at once for the current locale; otherwise it returns
 * true only after all 113 strings are read.
 */
import java.io.DataInputStream;

public class TextResources
{
	public static String[] strings = new String[113];
	
	private static String currentLocale = null;
	
	public static boolean loadLocale(String locale)
	{
		if(null == locale)
		return (false);
			
		if(true == locale.equals(currentLocale))
		return(true);
			
		DataInputStream is;
		
		is = new DataInputStream(locale.getClass().getResourceAsStream("/"+locale+".dat"));
		
		if(null == is)
		is = new DataInputStream(locale.getClass().getResourceAsStream("/en.dat"));

		if(null == is)
		return(false);
		
		currentLocale = locale;
					
		// Every slot gets a placeholder first, so a read that stops early leaves the rest marked.
		for(int i = 0; i < strings.length;)
			strings[i++] = "ERROR - CANNOT LOAD";
		
		String buf;

		try
		{	
			for (int i = 0; i < strings.length;)
			{
				buf = is.readUTF();
				strings[i] = buf;
				i++;
			}
		
			is.close();
			
			return(true);
		}
		catch (Exception e)
		{
			// Nothing counts as loaded, so the next request reads the file again.
			currentLocale = null;
			
			try
			{
				is.close();
			}
			catch (Exception ce)
			{
			}
			
			return(false);
		}			
	}
}
