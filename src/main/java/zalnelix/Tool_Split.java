/*
 * Writes selected pages of a PDF, in the order listed, to a new file. Action reads its inputs line
 * by line and opens the source. With method 0 it copies pages through PdfCopy and carries over the
 * AcroForm; any other method draws each page as a template onto new pages, turning 90 and 270
 * degree pages so their content fits the rotated size. It returns "1" on success or "Error
 * Message:" with the exception text.
 */
package zalnelix;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

/*

Split pdf document.

*/

public class Tool_Split {

    String inputData;
    String FilePathName, FilePassWord, pdfPagesSelection, saveFilePathName;
    int registerFlag;
    String outputData;
    int method = 0;

    public Tool_Split(String inputData) {
        this.inputData = inputData;
    }

    public String Action() {
        outputData = "";
        Tool_Token token = new Tool_Token();
        token.posNewline = 0;

        // Inputs in order: source path, password, page list, save path, method, register flag.
        FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        pdfPagesSelection = token.Token_Newline(inputData);
        saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        method = Integer.parseInt(token.Token_Newline(inputData));
        registerFlag = Integer.parseInt(token.Token_Newline(inputData));

        try {
            int rotation = 0;
            Document document = null;
            PdfReader reader = null;
            PdfWriter writer = null;
            PdfContentByte cb = null;
            PdfCopy copier = null;
            PdfImportedPage page = null;

            // An empty password opens the file without one.
            if (FilePassWord.length() < 1) {
            	reader = new PdfReader(FilePathName);
            } else {
                reader = new PdfReader(FilePathName, FilePassWord.getBytes());
            }
            
            reader.consolidateNamedDestinations();

            if( method == 0 )
			{
				//Method 0: copy the selected pages with PdfCopy, keeping the form
				document = new Document(reader.getPageSizeWithRotation(1));
				copier = new PdfCopy(document, new FileOutputStream(saveFilePathName));
				document.addCreator("Sample Writer 5.0");
				document.open();				

				int iBegin, iEnd;
				iBegin = 0;
				iEnd = 0;
				// Splits the list at commas: a token ends just before a comma, or includes the
				// last character. For example "3,10" yields 3 then 10. Pages are 1-based and may
				// repeat, and the list must not end with a comma, since the last token would then
				// keep it and fail to parse.
				while(iEnd < pdfPagesSelection.length()) {
					if( (pdfPagesSelection.charAt(iEnd) == ',' ) || (iEnd == pdfPagesSelection.length() - 1) ) {
                        String subString;
						if( iEnd < pdfPagesSelection.length() - 1) {
							subString = pdfPagesSelection.substring(iBegin, iEnd);
							iBegin = iEnd + 1;
						}
						else {
							subString = pdfPagesSelection.substring(iBegin, iEnd+1);
						}

						int pageNo = Integer.parseInt(subString);
						copier.addPage(copier.getImportedPage(reader, pageNo));

					}
					iEnd++;
				}
				PRAcroForm form = reader.getAcroForm();
				// Form fields are copied only when the source has an AcroForm.
				if (form != null) 
					copier.copyAcroForm(reader);
				
				document.close();
			}
			else {
				//Method 1: draw the selected pages as templates
				document = new Document(reader.getPageSizeWithRotation(1));
				// This path draws page content only; no form fields are added.
				writer = PdfWriter.getInstance(document, new FileOutputStream(saveFilePathName));
				document.open();	     
				cb = writer.getDirectContent();
				
				int iBegin, iEnd;
				iBegin = 0;
				iEnd = 0;
				while(iEnd < pdfPagesSelection.length()) {
					if( (pdfPagesSelection.charAt(iEnd) == ',' ) || (iEnd == pdfPagesSelection.length() - 1) ) {
						String subString;
						if( iEnd < pdfPagesSelection.length() - 1) {
							subString = pdfPagesSelection.substring(iBegin, iEnd);
							iBegin = iEnd + 1;
						}
						else {
							subString = pdfPagesSelection.substring(iBegin, iEnd+1);
						}
						
						int pageNo = Integer.parseInt(subString);
						// Each new page takes the selected page's rotated size before newPage, so
						// a page turned 90 degrees gets a canvas with width and height swapped.
						document.setPageSize(reader.getPageSizeWithRotation(pageNo));
						document.newPage();
						page = writer.getImportedPage(reader, pageNo);
						rotation = reader.getPageRotation(pageNo);
					
						// For 90, (x, y) maps to (y, H - x), where H is the rotated page height; for
						// 270, to (W - y, x), where W is the rotated page width. This turns the
						// content a quarter turn to fit the swapped size.
						if( rotation == 90 ) 
							cb.addTemplate(page, 0, -1f, 1f, 0, 0, reader.getPageSizeWithRotation(pageNo).height());
						else if( rotation == 270 ) 
							cb.addTemplate(page, 0, 1f, -1f, 0, reader.getPageSizeWithRotation(pageNo).width(), 0);
						else 
							cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);						
					}
					iEnd++;
				}
				
				document.close();		        
			}

            return "1";

        } catch (Exception e) {
            return "Error Message:" + e.getMessage();
        }
    }
}
