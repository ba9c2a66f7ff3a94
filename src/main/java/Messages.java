/**
 * Maps EN, FR, IT, DE or ES to language 0 to 4; any other code leaves the current value unchanged.
 */
public final class Messages
{


	static String strings[][];
	static int language = 0;

	static void setLanguage(String languageName) {
		if(languageName.equals("EN")) {
			language = 0;
		} else if(languageName.equals("FR")) {
			language = 1;
		} else if(languageName.equals("IT")) {
			language = 2;
		} else if(languageName.equals("DE")) {
			language = 3;
		} else if(languageName.equals("ES")) {
			language = 4;
		}
	}

}
