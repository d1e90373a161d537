package zalnelix;

/*
Reads the input line by line and value by value, and encodes paths and names as char codes.

*/

public class Tool_Token {

    int posNewline = 0;
    int posComma = 0;

    /**
     * Returns the text from posNewline up to the next newline or the end of data, and moves
     * posNewline past that newline. Returns "" once posNewline is at or past the end.
     */
    public String Token_Newline(String data) {
        String result = Token(data, posNewline, '\n');
        posNewline += result.length() + 1;
        return result;
    }

    /**
     * The same as Token_Newline, with ',' and posComma.
     */
    public String Token_Comma(String data) {
        String result = Token(data, posComma, ',');
        posComma += result.length() + 1;
        return result;
    }

    private String Token(String data, int pos, char separator) {
        if (pos >= data.length())
            return "";
        int end = data.indexOf(separator, pos);
        if (end < 0)
            end = data.length();
        return data.substring(pos, end);
    }

    /**
     * Each UTF-16 char becomes its decimal code, codes joined by one space, so the result holds
     * no ',' and no newline. Example: "a/\u00fc" gives "97 47 252".
     */
    public String Process_Unicode_to_Int(String text) {
        StringBuffer codes = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0)
                codes.append(' ');
            codes.append((int)text.charAt(i));
        }
        return codes.toString();
    }

    /**
     * The inverse of Process_Unicode_to_Int. "" gives "".
     */
    public String Process_Int_to_Unicode(String codes) {
        if (codes.length() < 1)
            return "";
        StringBuffer text = new StringBuffer();
        String[] parts = codes.split(" ");
        for (int i = 0; i < parts.length; i++)
            text.append((char)Integer.parseInt(parts[i]));
        return text.toString();
    }
}
