/*
 * Stand-in for the third-party Swing font chooser that the program uses, which no registry here
 * serves. It has only what MiuiTester calls: a modal dialog that lists the installed font
 * families.
 */
package tornerix;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class JFontChooser {

    private Font font;

    public void setSelectedFont(Font font) {
        this.font = font;
    }

    /** The chosen family, in the style and size of the font set before. */
    public Font getSelectedFont() {
        return font;
    }

    /** Returns 0 when the user confirms. */
    public int showDialog(Component parent) {
        JList<String> families = new JList<String>(GraphicsEnvironment
                .getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        families.setSelectedValue(font.getFamily(), true);

        int answer = JOptionPane.showConfirmDialog(parent, new JScrollPane(families),
                "Select Font", JOptionPane.OK_CANCEL_OPTION);

        if (answer == JOptionPane.OK_OPTION && families.getSelectedValue() != null) {
            font = new Font(families.getSelectedValue(), font.getStyle(), font.getSize());
        }
        return answer;
    }
}
