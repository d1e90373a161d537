package zalnelix;

import com.lowagie.text.pdf.PdfReader;

import java.nio.charset.StandardCharsets;

/*
Command-line start that plays the desktop program's part: the first argument names the job, and
standard input holds the job's input lines.

*/

public class Tool_Main {

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "";
        String input = "";
        if (job.equals("split") || job.equals("rotate") || job.equals("readform"))
            input = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(Run(job, input));
    }

    static String Run(String job, String input) {
        if (job.equals("split"))
            return new Tool_Split(input).Action();
        if (job.equals("rotate"))
            return new Tool_Rotate(input).Action();
        if (job.equals("readform"))
            return ReadForm(input);
        return "Usage: java -jar target/zalnelix.jar split|rotate|readform < job.txt";
    }

    /**
     * Input lines, in order: encoded path, encoded password, page flags as a comma list with one
     * flag per page in page order. Returns the form listing or an error message.
     */
    static String ReadForm(String input) {
        Tool_Token token = new Tool_Token();
        try {
            String FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(input));
            String FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(input));
            String pageFlags = token.Token_Newline(input);
            PdfReader reader = null;

            if (FilePassWord.length() < 1) {
                reader = new PdfReader(FilePathName);
            } else {
                reader = new PdfReader(FilePathName, FilePassWord.getBytes());
            }

            int cntPage = reader.getNumberOfPages();
            int[] pageFlag = new int[cntPage];
            token.posComma = 0;
            for (int i = 0; i < cntPage; i++)
                pageFlag[i] = Integer.parseInt(token.Token_Comma(pageFlags));

            return new Tool_Read_Form(reader, pageFlag, cntPage).GetFormData_for_MFC().toString();
        } catch (Exception e) {
            return "Error Message:" + e.getMessage();
        }
    }
}
