/*
 * Builds small PDFs in a temporary folder with the com.lowagie library and drives the split,
 * rotate and readform jobs through Tool_Main.Run with newline-separated input. Each test then
 * reads its output back with PdfReader and checks page order, sizes, rotation, crop boxes, content
 * matrices or listing columns. Paths and passwords travel as char-code strings from Tool_Token,
 * and an empty line stands for no password. Each test makes its own files, so the tests share only
 * the token helper.
 */
package zalnelix;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Tool_Jobs_Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the two Process_ methods are called on it, and they read no position fields, so
     * posNewline and posComma stay 0 and sharing it across tests carries no state.
     */
    Tool_Token token = new Tool_Token();

    // Pages of the given sizes. With form: page 1 holds text field "tip" (red background, a
    // tooltip) and choice field "fruit", page 2 text field "hidden" and checkbox "hiddencheck",
    // page 3 text field "plain" and checkbox "check", whose appearances are indirect objects.
    File MakePdf(String name, String password, boolean form, Rectangle... sizes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Document document = new Document(sizes[0]);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        // A null password leaves the file unencrypted; otherwise the user password, "owner" as
        // owner password, permissions 0 and 128-bit strength are set.
        if (password != null)
            writer.setEncryption(password.getBytes(), "owner".getBytes(), 0, PdfWriter.STRENGTH128BITS);
        document.open();
        for (int i = 0; i < sizes.length; i++) {
            // The size is set before newPage so that page i takes sizes[i].
            document.setPageSize(sizes[i]);
            document.newPage();
            document.add(new Paragraph("page " + (i + 1)));
            if (!form)
                continue;
            // The same box places the text field on every page.
            Rectangle box = new Rectangle(10, 200, 100, 220);
            if (i == 0) {
                TextField text = new TextField(writer, box, "tip");
                text.setBackgroundColor(Color.RED);
                PdfFormField field = text.getTextField();
                field.setUserName("Tip \u00fc");
                writer.addAnnotation(field);
                TextField choice = new TextField(writer, new Rectangle(10, 150, 100, 170), "fruit");
                choice.setChoices(new String[] {"Apple", "Pear"});
                choice.setChoiceExports(new String[] {"a", "p"});
                writer.addAnnotation(choice.getComboField());
            } else if (i == 1) {
                writer.addAnnotation(new TextField(writer, box, "hidden").getTextField());
                writer.addAnnotation(new RadioCheckField(writer, new Rectangle(10, 150, 30, 170), "hiddencheck", "Yes").getCheckField());
            } else {
                writer.addAnnotation(new TextField(writer, box, "plain").getTextField());
                PdfFormField check = new RadioCheckField(writer, new Rectangle(10, 150, 30, 170), "check", "Yes").getCheckField();
                // Moves the checkbox's normal appearance, and then its whole appearance
                // dictionary, into indirect objects, so page 3 tests references where pages 1 and
                // 2 keep the appearance inline.
                PdfDictionary appearance = (PdfDictionary)check.get(PdfName.AP);
                appearance.put(PdfName.N, writer.addToBody(appearance.get(PdfName.N)).getIndirectReference());
                check.put(PdfName.AP, writer.addToBody(appearance).getIndirectReference());
                writer.addAnnotation(check);
            }
        }
        document.close();
        return file;
    }

    File MakeForm() throws Exception {
        // The non-ASCII name exercises the char-code path, and widths 201, 202 and 203 let later
        // checks tell which source page landed where.
        return MakePdf("F\u00f6rm.pdf", null, true, new Rectangle(201, 300), new Rectangle(202, 300), new Rectangle(203, 300));
    }

    /**
     * Each UTF-16 char of the path becomes its decimal code, so "a/b" would give "97 47 98".
     */
    String Code(File file) {
        return token.Process_Unicode_to_Int(file.getPath());
    }

    String Split(File source, String pages, File save, int method) {
        // The lines are source path, an empty password, the page list, save path, method and a
        // final 0; "1" is the success answer.
        return Tool_Main.Run("split", Code(source) + "\n\n" + pages + "\n" + Code(save) + "\n" + method + "\n0\n");
    }

    @Test
    public void splitMethod0KeepsPageOrderRepeatsAndForm() throws Exception {
        File save = new File(folder.getRoot(), "out.pdf");
        // Order and repeats are kept: source pages 3, 1, 3 give output widths 203, 201, 203.
        assertEquals("1", Split(MakeForm(), "3,1,3", save, 0));

        PdfReader out = new PdfReader(save.getPath());
        assertEquals(3, out.getNumberOfPages());
        assertEquals(203f, out.getPageSize(1).width(), 0);
        assertEquals(201f, out.getPageSize(2).width(), 0);
        assertEquals(203f, out.getPageSize(3).width(), 0);
        assertTrue(out.getAcroFields().getFields().containsKey("tip"));
    }

    @Test
    public void splitMethod1TurnsRotatedPagesByTheirOwnMatrix() throws Exception {
        Rectangle size = new Rectangle(200, 300);
        // The second page is turned once and the third three times, so method 1 must write a
        // different matrix into each turned page, as the asserts on pages 2 and 3 expect.
        File source = MakePdf("rotated.pdf", null, false, size, size.rotate(), size.rotate().rotate().rotate());
        File save = new File(folder.getRoot(), "out.pdf");
        assertEquals("1", Split(source, "1,2,3", save, 1));

        PdfReader out = new PdfReader(save.getPath());
        assertEquals(3, out.getNumberOfPages());
        assertEquals(200f, out.getPageSizeWithRotation(1).width(), 0);
        assertEquals(300f, out.getPageSizeWithRotation(2).width(), 0);
        assertEquals(300f, out.getPageSizeWithRotation(3).width(), 0);
        assertTrue(new String(out.getPageContent(2)).contains("0 -1 1 0 0 200 cm"));
        assertTrue(new String(out.getPageContent(3)).contains("0 1 -1 0 300 0 cm"));
    }

    @Test
    public void rotateSetsEachPageRotationAndCropBox() throws Exception {
        File source = MakePdf("plain.pdf", null, false, new Rectangle(612, 792), new Rectangle(612, 792));
        File save = new File(folder.getRoot(), "out.pdf");
        // Five values per page: rotation, then left, bottom, right, top in thousandths of a point,
        // so 36000 reads back as 36.0.
        String spec = "90,0,612000,0,792000,270,36000,576000,36000,756000";
        assertEquals("1", Tool_Main.Run("rotate", Code(source) + "\n\n" + spec + "\n" + Code(save) + "\n0\n"));

        PdfReader out = new PdfReader(save.getPath());
        assertEquals(90, out.getPageRotation(1));
        assertEquals(270, out.getPageRotation(2));
        Rectangle crop1 = out.getCropBox(1);
        Rectangle crop2 = out.getCropBox(2);
        assertEquals("0.0,0.0,612.0,792.0", crop1.left() + "," + crop1.bottom() + "," + crop1.right() + "," + crop1.top());
        assertEquals("36.0,36.0,576.0,756.0", crop2.left() + "," + crop2.bottom() + "," + crop2.right() + "," + crop2.top());
    }

    @Test
    public void readformListsOneLinePerSelectedWidget() throws Exception {
        // Flags 1,0,1 skip page 2. The first listing line is a count, followed by four widget
        // lines (tip, fruit, plain, check), five lines in all.
        String listing = Tool_Main.Run("readform", Code(MakeForm()) + "\n\n1,0,1\n");
        String[] lines = listing.split("\n", -1);
        assertEquals(Integer.parseInt(lines[0]) + 1, lines.length);
        assertEquals(5, lines.length);

        for (int i = 1; i < lines.length; i++) {
            String[] col = lines[i].split(",", -1);
            // Button lines hold the name in column 10 and other lines in column 4, both as char
            // codes.
            String name = token.Process_Int_to_Unicode(col[col[0].equals("BTN") ? 10 : 4]);
            assertFalse(name.startsWith("hidden"));
            if (name.equals("tip")) {
                assertEquals("Tip \u00fc", token.Process_Int_to_Unicode(col[3]));
                // The red background reads 255,0,0, while a field with no background gives
                // -1,-1,-1.
                assertEquals("255,0,0", col[14] + "," + col[15] + "," + col[16]);
            } else if (name.equals("plain")) {
                assertEquals("1", col[2]);
                assertEquals("-1,-1,-1", col[14] + "," + col[15] + "," + col[16]);
            } else if (name.equals("fruit")) {
                // The options hold a newline inside, which the listing can carry only because the
                // column is char-coded.
                assertEquals("Apple\nPear", token.Process_Int_to_Unicode(col[24]));
                assertEquals("a\np", token.Process_Int_to_Unicode(col[25]));
            } else {
                assertEquals("check", name);
                assertEquals("1", col[4]);
                assertEquals("Yes", token.Process_Int_to_Unicode(col[11]));
            }
        }
    }

    @Test
    public void badInputGivesErrorMessage() throws Exception {
        File form = MakeForm();
        File save = new File(folder.getRoot(), "out.pdf");
        // A trailing comma, a missing file and too few flags must each come back as an error
        // message. With two flags for three pages, the third Token_Comma returns "" and
        // Integer.parseInt("") throws.
        assertTrue(Split(form, "1,", save, 0).startsWith("Error Message:"));
        assertTrue(Split(new File(folder.getRoot(), "missing.pdf"), "1", save, 0).startsWith("Error Message:"));
        assertTrue(Tool_Main.Run("readform", Code(form) + "\n\n1,0\n").startsWith("Error Message:"));

        File locked = MakePdf("locked.pdf", "user", false, new Rectangle(612, 792));
        // A wrong user password on the encrypted file must also yield the message rather than an
        // exception.
        String input = Code(locked) + "\n" + token.Process_Unicode_to_Int("wrong") + "\n0,0,612000,0,792000\n" + Code(save) + "\n0\n";
        assertTrue(Tool_Main.Run("rotate", input).startsWith("Error Message:"));
    }
}
