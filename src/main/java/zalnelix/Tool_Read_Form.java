/*
 * Reads the AcroForm fields of an opened PDF and turns them into comma-separated text records, one
 * per widget, but only for pages marked in a page-selection array. GetFormData_for_MFC walks the
 * fields and routes each one by type. Text and choice fields go through GetTextInformation once
 * per widget. Button fields go through GetButtonInformation, which returns all of a field's widget
 * records at once. Both paths convert each widget rectangle into offsets from the top-left of the
 * crop box under the page's rotation, number the selected pages from zero, and pass names, values,
 * tooltips and option lists through Tool_Token.Process_Unicode_to_Int before joining them under a
 * first line that holds the record count.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
Read AcroForm from pdf files
*/

public class Tool_Read_Form {
    PdfReader reader = null;
    AcroFields form = null;
    /**
     * Indexed by page number minus one: a value below 1 excludes that page, and only entries equal
     * to 1 are counted when numbering output pages.
     */
    int[] m_PageFlag;
    int m_totalPages;
    /**
     * Tooltip of the field being processed; it is overwritten for each field before that field's
     * records are built, and is passed to GetButtonInformation as a parameter.
     */
    String m_ToolTips = "";
    /**
     * Number of records appended to m_output; it becomes the first line of the result.
     */
    int m_output_cnt = 0;
    StringBuffer m_output = new StringBuffer();
    Tool_Token token = new Tool_Token();

    /**
     * The form is taken from the reader once; pageFlag needs at least totalPages entries, because
     * every page up to totalPages indexes it.
     */
    Tool_Read_Form(PdfReader pdfReader, int[] pageFlag, int totalPages) {
        reader = pdfReader;
        form = reader.getAcroFields();
        m_PageFlag = pageFlag;
        m_totalPages = totalPages;
    }

    /**
     * Returns the count line followed by newline-separated records, or a single "Error Message:"
     * string if any exception escapes, including one thrown inside GetButtonInformation, which has
     * no handler of its own.
     */
    public StringBuffer GetFormData_for_MFC()
    {
        try {
            // Start empty, so that a second call does not repeat the records and count.
            m_output = new StringBuffer();
            m_output_cnt = 0;
            int i;
            HashMap fd = form.getFields();
            String name, value, type;
            Iterator it = fd.keySet().iterator();

            while(it.hasNext()) {
                name = (String)it.next();
                // Fields with an empty name produce no records.
                if( name.length() < 1 )
                    continue;

                value = form.getField(name);
                AcroFields.Item field = (AcroFields.Item)fd.get(name);

                // The type comes from FT of the first merged dictionary; PdfName.toString keeps
                // the leading slash, so substring(1) turns /Tx into TX, /Ch into CH and /Btn into
                // BTN. A field with no FT makes this throw, and the whole call returns the error
                // message.
                type = ((PdfName)PdfReader.getPdfObject(((PdfDictionary)(field.merged.get(0))).get(PdfName.FT))).toString();
                type = type.substring(1).toUpperCase();

                PdfDictionary dic = (PdfDictionary)(field.merged.get(0));
                // TU is the field's tooltip; when it is absent, an empty string is encoded
                // instead.
                PdfString ToolTips = (PdfString)PdfReader.getPdfObject(dic.get(PdfName.TU));
                if( ToolTips != null )
                    m_ToolTips = ToolTips.toUnicodeString();
                else
                    m_ToolTips = "";
                m_ToolTips = token.Process_Unicode_to_Int(m_ToolTips);

                // Each widget of a text or choice field yields its own record, with its own page
                // and tab order; other types besides BTN yield nothing.
                if( type.equals("TX") || type.equals("CH") ) {
                    int fieldSize = field.merged.size();
                    for (int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++) 
                    {
                        // field.page, field.merged and field.tabOrder are read with the same
                        // index, one entry per widget.
                        int pageNo = (Integer)field.page.get(fieldIndex);
                        // skip widgets on pages beyond the total or not selected
                        if( pageNo > m_totalPages || m_PageFlag[pageNo - 1] < 1 )
                            continue;

                        float pageWidth = reader.getPageSize(pageNo).width();
                        float pageHeight = reader.getPageSize(pageNo).height();
                        int rotatePage = reader.getPageRotation(pageNo);
                        Rectangle cropBox = reader.getCropBox(pageNo);

                        // mfcPageIndex is the zero-based position of pageNo among the selected
                        // pages. With flags {1,0,1} and pageNo 3, entries 0 and 2 count, giving 1.
                        int mfcPageIndex = -1;
                        for(i = 0; i < pageNo; i++)
                        {
                            if( m_PageFlag[i] == 1 )
                                mfcPageIndex++;
                        }

                        String textInfo = GetTextInformation (type, (PdfDictionary)(field.merged.get(fieldIndex)), name, pageWidth, pageHeight, rotatePage, cropBox);
                        // An empty string means the widget is dropped: either a choice field
                        // without Opt, or an exception while reading the widget.
                        if( textInfo.length() > 0 )
                        {
						    m_output_cnt++;
						    // Records after the first are preceded by a newline.
						    if( m_output_cnt > 1 ) m_output.append("\n");

                            String nameCode = token.Process_Unicode_to_Int(name);
                            String valueCode = token.Process_Unicode_to_Int(value);

						    // Record layout: type, tab order, page index, tooltip, name, the
						    // GetTextInformation columns, then the field value.
						    m_output.append("" + type + "," + field.tabOrder.get(fieldIndex) + "," + mfcPageIndex + "," + m_ToolTips + "," + 
                                    nameCode + "," + textInfo + "," + valueCode);
                        }
                    }
                }

                if(type.equals( "BTN" ))
                {
                    // Each non-null element is one widget record. Push buttons yield null and so
                    // no records.
                    String [] buttonRecords = GetButtonInformation (field, name, value, m_ToolTips);
                    if( buttonRecords != null )
                    {
                        for(i = 0; i < buttonRecords.length; i++)
                        {
                            if( buttonRecords[i] == null )
                                continue;
						    // Only records after the first get a leading newline, so separators
						    // fall strictly between records.
						    m_output_cnt++;
						    if( m_output_cnt == 1 )
							    m_output.append("");
						    else
							    m_output.append("\n");
                            m_output.append(buttonRecords[i]);
                        }
                    }
			    }
            }

			
			// The count can only be prepended after the loop, once it is known; with no records
			// the result is just "0\n".
			m_output.insert(0,""+ m_output_cnt + "\n");            

            return m_output;
        } catch (Exception e) {
            return new StringBuffer("Error Message:"+e.getMessage());
        }
    }

    /**
     * Builds the attribute columns for one text or choice widget: font name, size, rotation,
     * multiline flag, alignment, max length, font RGB, background RGB, box x1,y1,x2,y2, read-only
     * flag, list flag, combo edit flag, option labels and option exports. Any exception yields an
     * empty string, so the caller skips the widget.
     */
    public String GetTextInformation(String type, PdfDictionary merged, String name, float pageWidth, float pageHeight, int rotatePage, Rectangle cropBox)
    {
        try {
            String m_fontName = "";
            float m_fontSize = 0;
            int m_rotation = 0;
            int m_multi_flag = 0;
            int m_align_flag = 0;
            int m_max_len = 0;
            int r_font, g_font, b_font, r_bg, g_bg, b_bg;
            r_font = g_font = b_font = 0;
            // The background stays -1,-1,-1 when MK gives no usable BG colour, which keeps "no
            // background" distinct from black.
            r_bg = g_bg = b_bg = -1;
            int m_read_only = 0;
            int m_combo_edit = 0;
            int m_List_Flag = 0;
            String m_combo_items = "";
            String m_combo_exports = "";

            PdfString da = (PdfString)PdfReader.getPdfObject(merged.get(PdfName.DA));
            if (da != null) {
                // splitDAelements returns the font name, size and colour of the DA string at
                // indices 0, 1 and 2; each may be null, and each column keeps its default when it
                // is.
                Object dab[] = AcroFields.splitDAelements(da.toUnicodeString());
                if( dab[1] != null )
                    m_fontSize = ((Float)dab[1]).floatValue();

                if( dab[2] != null )
                {
                    Color fontColor = (Color)dab[2];
                    if( fontColor != null )
                    {
	                    r_font = fontColor.getRed();
	                    g_font = fontColor.getGreen();
	                    b_font = fontColor.getBlue();
                    }
                }

                if(dab[0] != null) {
                    // The DA font name is kept only if this dictionary has a DR with a Font entry;
                    // otherwise the fixed default below applies.
                    PdfDictionary font = (PdfDictionary)PdfReader.getPdfObject(merged.get(PdfName.DR));
                    if (font != null) {
                        font = (PdfDictionary)PdfReader.getPdfObject(font.get(PdfName.FONT));
                        if (font != null)
                            m_fontName = (String)dab[0];
                    }
                }
            }
            if( m_fontName.length() < 1 ) m_fontName = "Arial";
            m_fontName = token.Process_Unicode_to_Int(m_fontName);

            PdfDictionary mk = (PdfDictionary)PdfReader.getPdfObject(merged.get(PdfName.MK));
            if (mk != null) {
                PdfArray ar = (PdfArray)PdfReader.getPdfObject(mk.get(PdfName.BG));
                Color bgColor = getMKColor(ar);
                if( bgColor != null )
                {
                    r_bg = bgColor.getRed();
                    g_bg = bgColor.getGreen();
                    b_bg = bgColor.getBlue();
                }                

                // R in MK is the widget rotation in degrees, written unchanged; it is 0 when
                // absent.
                PdfNumber rot = (PdfNumber)PdfReader.getPdfObject(mk.get(PdfName.R));
                if (rot != null)
                {
                    m_rotation = rot.intValue();
                }
            }

            // A missing Ff counts as 0, so the multiline, read-only, combo and edit flags all stay
            // off.
            int flags = 0;
            PdfNumber nfl = (PdfNumber)PdfReader.getPdfObject(merged.get(PdfName.FF));
            if (nfl != null) {
                flags = nfl.intValue();
            }

            m_multi_flag = (flags & PdfFormField.FF_MULTILINE) == 0 ? 0 : 1;
            // Q 1 maps to 1 (centre) and Q 2 to 2 (right); an absent or other value stays 0.
            nfl = (PdfNumber)PdfReader.getPdfObject(merged.get(PdfName.Q));
            if (nfl != null) 
            {
                if( nfl.intValue() == PdfFormField.Q_CENTER )
                    m_align_flag = 1;
                else if( nfl.intValue() == PdfFormField.Q_RIGHT )
                    m_align_flag = 2;
            }

            PdfNumber maxLen = (PdfNumber)PdfReader.getPdfObject(merged.get(PdfName.MAXLEN));
            if (maxLen != null) {
                m_max_len = maxLen.intValue();
            }

            PdfArray rect = (PdfArray)PdfReader.getPdfObject(merged.get(PdfName.RECT));
            // The normalized rectangle has left <= right and bottom <= top, which the corner
            // choices below rely on.
            Rectangle box = PdfReader.getNormalizedRectangle(rect);
            
            float x1, x2, y1, y2;
            x1 = x2 = y1 = y2 = 0;
            float dx, dy;
            dx = dy = 0;

            // Converts PDF user space (origin bottom-left, y up) into coordinates of the displayed
            // page with origin top-left, then removes the crop box origin in the same frame. At
            // rotation 0 with page height 792, box 50,100 to 150,120, crop left 0 and crop top
            // 780: dy = 12, so x1 = 50, y1 = 792-120-12 = 660, x2 = 150, y2 = 680. Any other
            // rotation leaves all values at 0.
            if( rotatePage == 0 )
            {
                x1 = box.left();
                x2 = box.right();
                y1 = pageHeight - box.top();
                y2 = pageHeight - box.bottom();
                dx = cropBox.left();
                dy = pageHeight - cropBox.top();
            }
            else if( rotatePage == 90 )
            {
                x1 = box.bottom();
                x2 = box.top();
                y1 = box.left();
                y2 = box.right();
                dx = cropBox.bottom();
                dy = cropBox.left();
            }
            else if( rotatePage == 180 )
            {
                x1 = pageWidth - box.right();
                x2 = pageWidth - box.left();
                y1 = box.bottom();
                y2 = box.top();
                dx = pageWidth - cropBox.right();
                dy = cropBox.bottom();
            }
            else if( rotatePage == 270 )
            {
                x1 = pageHeight - box.top();
                x2 = pageHeight - box.bottom();
                y1 = pageWidth - box.right();
                y2 = pageWidth - box.left();
                dx = pageHeight - cropBox.top();
                dy = pageWidth - cropBox.right();
            }

            x1 -= dx;
            x2 -= dx;
            y1 -= dy;
            y2 -= dy;

            // Floats use Java's default formatting, so 50 prints as 50.0.
            String m_box_string = "" + x1 + "," + y1 + "," + x2 + "," + y2;

            if( (flags & PdfFormField.FF_READ_ONLY) != 0 ) m_read_only = 1;

            if (type.compareTo("CH") == 0) {
                PdfArray opt = (PdfArray)PdfReader.getPdfObject(merged.get(PdfName.OPT));

                // A choice field without Opt produces no record.
                if( opt == null )
                    return "";

                // For a combo field, the list flag is 0 and the edit flag follows FF_EDIT; without
                // FF_COMBO it is a list box with list flag 1.
                if ((flags & PdfFormField.FF_COMBO) != 0) {
                    m_List_Flag = 0;
                    if ((flags & PdfFormField.FF_EDIT) != 0) m_combo_edit = 1;
                }
                else
                    m_List_Flag = 1;

                if (opt != null) {
                    ArrayList op = opt.getArrayList();
                    String choices[] = new String[op.size()];
                    String choicesExp[] = new String[op.size()];
                    // An Opt entry is either a string used as both label and export, or an array
                    // whose first element is the export value and whose second is the label.
                    for (int k = 0; k < op.size(); ++k) {
                        PdfObject obj = (PdfObject)op.get(k);
                        if (obj.isString()) {
                            choices[k] = choicesExp[k] = ((PdfString)obj).toUnicodeString();
                        }
                        else {
                            ArrayList opar = ((PdfArray)obj).getArrayList();
                            choicesExp[k] = ((PdfString)opar.get(0)).toUnicodeString();
                            choices[k] = ((PdfString)opar.get(1)).toUnicodeString();
                        }
                    }
                    
                    // Labels and exports are joined with newlines and no trailing one: Opt [(A)
                    // [(b) (Bee)]] gives items "A\nBee" and exports "A\nb".
                    for( int k = 0; k < choices.length; k++ )
                    {
                        m_combo_items = m_combo_items + choices[k];
                        m_combo_exports = m_combo_exports + choicesExp[k];
                        if( k < choices.length - 1 )
                        {
                            m_combo_items = m_combo_items + "\n";
                            m_combo_exports = m_combo_exports + "\n";
                        }
                    }
                }
            }

            // For text fields both strings are empty before encoding.
            String items_code = token.Process_Unicode_to_Int(m_combo_items);
            String exports_code = token.Process_Unicode_to_Int(m_combo_exports);

            return m_fontName + "," + m_fontSize + "," + m_rotation + "," + m_multi_flag + "," + m_align_flag + "," + m_max_len + "," +
                    r_font + "," + g_font + "," + b_font + "," + r_bg + "," + g_bg + "," + b_bg + "," + m_box_string + "," + m_read_only + "," +
                    m_List_Flag + "," + m_combo_edit + "," + items_code + "," + exports_code;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * The colour of an MK array: one number is gray, three RGB, four CMYK. A missing array or any
     * other length gives null.
     */
    private Color getMKColor(PdfArray ar)
    {
        if( ar == null )
            return null;
        ArrayList cc = ar.getArrayList();
        float c[] = new float[cc.size()];
        // A non-numeric element fails this cast, and the exception reaches GetTextInformation's
        // handler.
        for( int k = 0; k < c.length; k++ )
            c[k] = ((PdfNumber)cc.get(k)).floatValue();
        if( c.length == 1 )
            return new GrayColor(c[0]);
        else if( c.length == 3 )
            return new Color(c[0], c[1], c[2]);
        else if( c.length == 4 )
            return new CMYKColor(c[0], c[1], c[2], c[3]);
        return null;
    }

    /**
     * Returns one record per widget of a checkbox or radio field, or null for push buttons and
     * fields with no widgets. A widget on a page that is not selected gets a null element. Flags
     * come from the first merged dictionary.
     */
    public String[] GetButtonInformation (AcroFields.Item field, String name, String value, String m_ToolTips)
    {
        // Flags are read once, from the first merged dictionary, and apply to every widget of the
        // field.
        PdfNumber ff = (PdfNumber)PdfReader.getPdfObject(((PdfDictionary)(field.merged.get(0))).get(PdfName.FF));
        int flags = 0;
        if (ff != null ) flags = ff.intValue();

        int buttonType = 0;
        if( (flags & PdfFormField.FF_PUSHBUTTON) != 0 ) 
        {
            buttonType = 0;//Button
            return null;
        }
        else if( (flags & PdfFormField.FF_RADIO) == 0 ) buttonType = 1;//Checkbox
        else buttonType = 2;//Radio

        ArrayList merged = field.merged;
        int n = merged.size();
        if( n < 1 ) return null;
        // These arrays run parallel to merged. Entries for skipped widgets stay null, so their
        // records stay null and their on-state matches no value.
        String records[] = new String[n];
        String widgetInfo[] = new String[n];
        String onStates[] = new String[n];

        // Holds up to two appearance state names of the current widget; both are reset to Off for
        // each widget.
        String ExportValues[] = new String[2];

        for( int j = 0; j < n; j++ ) {
            int pageNo = (Integer)field.page.get(j);
            // skip widgets on pages beyond the total or not selected, as text fields do
            if( pageNo > m_totalPages || m_PageFlag[pageNo - 1] < 1 )
                continue;

            float pageWidth = reader.getPageSize(pageNo).width();
            float pageHeight = reader.getPageSize(pageNo).height();
            int rotatePage = reader.getPageRotation(pageNo);
            Rectangle cropBox = reader.getCropBox(pageNo);

            // Same zero-based numbering of selected pages as for text fields.
            int mfcPageIndex = -1;
            for(int i = 0; i < pageNo; i++)
            {
                if( m_PageFlag[i] == 1 )
                    mfcPageIndex++;
            }

            PdfDictionary dic = (PdfDictionary) merged.get(j);
            PdfArray rect = (PdfArray)PdfReader.getPdfObject(dic.get(PdfName.RECT));
            Rectangle box = PdfReader.getNormalizedRectangle(rect);

            float x1, x2, y1, y2;
            x1 = x2 = y1 = y2 = 0;
            float dx, dy;
            dx = dy = 0;

            // Same rotation and crop-box conversion as in GetTextInformation.
            if( rotatePage == 0 ) 
            {
                x1 = box.left();
                x2 = box.right();
                y1 = pageHeight - box.top();
                y2 = pageHeight - box.bottom();
                dx = cropBox.left();
                dy = pageHeight - cropBox.top();
            }
            else if( rotatePage == 90 ) 
            {
                x1 = box.bottom();
                x2 = box.top();
                y1 = box.left();
                y2 = box.right();
                dx = cropBox.bottom();
                dy = cropBox.left();
            }
            else if( rotatePage == 180 ) 
            {
                x1 = pageWidth - box.right();
                x2 = pageWidth - box.left();
                y1 = box.bottom();
                y2 = box.top();
                dx = pageWidth - cropBox.right();
                dy = cropBox.bottom();
            }
            else if( rotatePage == 270 ) 
            {
                x1 = pageHeight - box.top();
                x2 = pageHeight - box.bottom();
                y1 = pageWidth - box.right();
                y2 = pageWidth - box.left();
                dx = pageHeight - cropBox.top();
                dy = pageWidth - cropBox.right();
            }

            x1 -= dx;
            x2 -= dx;
            y1 -= dy;
            y2 -= dy;

            // Widget columns: button type (1 checkbox, 2 radio), page index, tooltip, then the
            // box.
            widgetInfo[j] = "" + buttonType + "," + mfcPageIndex + "," + m_ToolTips + "," + x1 + "," + y1 + "," + x2 + "," + y2;

            // State names are the keys of the AP normal (N) dictionary; an N that is not a
            // dictionary adds no states and leaves the on-state Off.
            dic = (PdfDictionary)PdfReader.getPdfObject(dic.get(PdfName.AP));
            ExportValues[0] = "Off";
            ExportValues[1] = "Off";

            int cnt = 0;
            if (dic != null) {
                PdfObject ob = PdfReader.getPdfObject(dic.get(PdfName.N));
                if( ob != null && ob.type() == PdfObject.DICTIONARY )
                {
                    dic = (PdfDictionary)ob;
                    Iterator it0 = dic.getKeys().iterator();
                    while (it0.hasNext()) {
                        // decodeName turns the PdfName back into plain text; non-empty names fill
                        // ExportValues in key order.
                        String stateName = PdfName.decodeName(((PdfName)it0.next()).toString());
                        if( stateName.length() > 0 )
                            ExportValues[cnt++] = stateName;
                    }
                }
            }

            // onStates holds the widget's on-state: the appearance name that is not "Off", or "Off"
            // if it has none.
            if( cnt == 0 )
                onStates[j] = "Off";
            else if( cnt == 1 )
                onStates[j] = ExportValues[0];
            else 
            {
                // With states Off and Yes in either order, the on-state is Yes.
                if( ExportValues[0].equals("Off") )
                    onStates[j] = ExportValues[1];
                else 
                    onStates[j] = ExportValues[0];
            }
        }

        // The field value is kept only if some listed widget's on-state matches it; otherwise it
        // becomes "Off". The last column is therefore always an on-state name or "Off".
        if( value.length() < 1 ) value = "Off";

        // iFound counts widgets whose on-state equals the value; for a radio field this matches
        // the chosen button's state.
        int iFound = 0;
        for( int j = 0; j < n; j++ ) 
        {
            if( value.equals(onStates[j]) )
                iFound++;
        }
        if( iFound == 0 )
            value = "Off";

        int m_read_only = 0;
        if( (flags & PdfFormField.FF_READ_ONLY) != 0 ) m_read_only = 1;
        for( int j = 0; j < n; j++ ) 
        {
            if( widgetInfo[j] == null )
                continue;
            // Record: BTN, tab order, read-only flag, widget columns, name, this widget's
            // on-state, then the field's resolved value.
            String codeName = token.Process_Unicode_to_Int(name);
            String codeItemValue = token.Process_Unicode_to_Int(onStates[j]);
            String codeAllValue = token.Process_Unicode_to_Int(value);
            records[j] = "BTN," + field.tabOrder.get(j) + "," + m_read_only + "," + widgetInfo[j] + "," + codeName + "," + codeItemValue + "," + codeAllValue;
        }

        return records;
    }
}
