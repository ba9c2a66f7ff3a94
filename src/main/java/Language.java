public final class Language
{


	static String languageStrings[][];
	static int languageIndex = 0;

	/**
	 * Unknown codes keep the current index, and a null name throws NullPointerException.
	 */
	static void setLanguage(String languageName) {
		if(languageName.equals("EN")) {
			languageIndex = 0;
		} else if(languageName.equals("FR")) {
			languageIndex = 1;
		} else if(languageName.equals("IT")) {
			languageIndex = 2;
		} else if(languageName.equals("DE")) {
			languageIndex = 3;
		} else if(languageName.equals("ES")) {
			languageIndex = 4;
		}
	}

}
