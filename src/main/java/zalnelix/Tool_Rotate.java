/*
 * Applies a rotation and a crop box to every page of a PDF and saves the result as a new file.
 * Action reads newline-separated inputs, writes Rotate and CropBox into each page dictionary of
 * the reader, then lets PdfStamper write the changed document, returning "1" on success or "Error
 * Message:" with the exception text.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRectangle;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;

/*
Rotate PDF document.

*/

public class Tool_Rotate {

    String inputData;
    String FilePathName, FilePassWord, pdfPagesRotate, saveFilePathName;
    int registerFlag;
    String outputData;

    public Tool_Rotate(String inputData) {
        this.inputData = inputData;
    }

    public String Action() {
        outputData = "";
        Tool_Token token = new Tool_Token();
        token.posNewline = 0;

        // Inputs in order: source path, password, rotation list, save path, register flag; the
        // paths and the password pass through Process_Int_to_Unicode.
        FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        pdfPagesRotate = token.Token_Newline(inputData);
        saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));		
        registerFlag = Integer.parseInt(token.Token_Newline(inputData));
        
        try {
            PdfReader reader = null;
            PdfStamper stamp = null;

            // An empty password opens the file without one.
            if( FilePassWord.length() < 1 ) {
                reader = new PdfReader(FilePathName);
            }
            else {
            	reader = new PdfReader(FilePathName, FilePassWord.getBytes());
            }
            
            reader.consolidateNamedDestinations();            
            int cntPage = reader.getNumberOfPages();
            token.posComma = 0;

			for(int i = 1; i <= cntPage; i++ ) {
				// Each page takes five comma-separated integers: degrees, then left, right, bottom
				// and top in thousandths. For example "90,0,612000,0,792000" gives rotation 90 and
				// crop box 0,0 to 612,792.
				int degree = Integer.parseInt(token.Token_Comma(pdfPagesRotate));
				float L = ((float)Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000;
				float R = ((float)Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000;
				float B = ((float)Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000;
				float T = ((float)Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000;
				
				reader.getPageN(i).put(PdfName.ROTATE, new PdfNumber(degree));
				
				// Rectangle takes lower-left then upper-right corners, hence the order L, B, R, T.
				Rectangle cropbox = new Rectangle(L, B, R, T);				
				reader.getPageN(i).put(PdfName.CROPBOX, new PdfRectangle(cropbox));
			}
			

            // Closing the stamper writes the modified pages to the save path.
            stamp = new PdfStamper(reader, new FileOutputStream(saveFilePathName));
            stamp.close();

            return "1";

        } catch (Exception e) {
            return "Error Message:" + e.getMessage();
        }
    }
}
