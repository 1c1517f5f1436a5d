/*
 * Right-aligns text by prepending spaces up to the given length; padLeft("42", 5) gives "   42",
 * and text already that long is returned unchanged.
 */
package unnamed;

public class TextPadder
{

    public static String padLeft(String textToPad, int length)
    {
        int textLength = textToPad.length();

        if (textLength >= length)
        {
            return textToPad;
        }

        int padding = length - textLength;
        String toPad = "";
        for (int i = 0; i < padding; i++)
        {
            toPad += " ";
        }
        textToPad = toPad + textToPad;
        toPad = null;
        return textToPad;
    }
}
