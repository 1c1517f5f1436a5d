/*
 * Paints each row of a Swing table with background and foreground colors. The choices come from
 * static state on IntegrationController and from Color fields on the owning controller instance.
 * For each cell, prepareRenderer reads the row's frameRows entry (file label, three status texts,
 * enabled flag, frame type and a File used to look up a filter name). It then walks a fixed
 * priority order: focus and anchor rows, reference rows, failed or disabled rows, then frame type
 * and filter name. While rendering it also rewrites column 1 of IntegrationController.rowMarks to
 * reflect a multi-row selection on frameTable, then overlays a highlight on marked or selected
 * rows.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Overrides only prepareRenderer. All row data it uses is static on IntegrationController, so the
 * colors shown depend on that shared state at the moment each cell is painted.
 */
class RowColorTable extends JTable {

  /**
   * Controller instance that supplies every Color field used below. Its fields are read on each
   * render, so changing one takes effect at the next repaint.
   */
  final IntegrationController owner;

  /**
   * Calls the no-argument JTable constructor, which starts with an empty default model, and keeps
   * the controller for its colors.
   */
  RowColorTable(IntegrationController s) {
    super();
    this.owner = s;
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row,
      int column) {

    // The renderer configures the component first. Every path below then sets both background and
    // foreground, so no colors from an earlier call on the same component remain.
    Component c = super.prepareRenderer(renderer, row, column);
    // Defaults apply when frameRows is null, when the row is past its end, or when a column index
    // fails. Empty strings make every contains test below false, and frameTypes[0] with "noFilter"
    // sends the row into the first frame-type branch. There it reaches the charcoalGray fallback
    // unless some filterNames entry occurs inside "nofilter".
    String currentFile = "";
    String starAnalysisStatus = "";
    String registrationStatus = "";
    String normalizationStatus = "";
    // Boxed because it is cast straight from the Object[][] cell; the tests below compare it with
    // equals(false).
    Boolean rowEnabled = true;
    String currentFilterType = AstroPixelProcessor.frameTypes[0];
    String filterName = "noFilter";

    // When frameRows is null, no column is read and every row keeps the defaults above.
    if (IntegrationController.frameRows != null) {
      try {
        // A table row index beyond the end of frameRows keeps the defaults instead of reading a
        // missing entry.
        if (row < IntegrationController.frameRows.length) {
          // Columns read from each frameRows entry: 10 is the file label (tested for " REF"), 6
          // the star analysis status, 11 registration, 7 normalization, 0 the enabled flag, 1 the
          // frame type, and 2 the File used for the filter lookup.
          currentFile = (String) IntegrationController.frameRows[row][10];
          starAnalysisStatus = (String) IntegrationController.frameRows[row][6];
          registrationStatus = (String) IntegrationController.frameRows[row][11];
          normalizationStatus = (String) IntegrationController.frameRows[row][7];
          rowEnabled = (Boolean) IntegrationController.frameRows[row][0];
          // The filter type is passed through normalizeFilter so that it can be compared by equals
          // against the entries of AstroPixelProcessor.frameTypes.
          currentFilterType = IntegrationController.normalizeFilter((String) IntegrationController.frameRows[row][1]);
          // filterFor resolves the filter name from the frame's File and filterSessionRows. Below,
          // the result is only lowercased and matched by substring or equality.
          filterName = IntegrationController.filterFor((File) IntegrationController.frameRows[row][2], IntegrationController.filterSessionRows);
        }

      } catch (ArrayIndexOutOfBoundsException e) {
        // An entry shorter than twelve columns throws part-way through the reads above. Every
        // local is therefore reset here, so the row never mixes read values with defaults.
        currentFile = "";
        starAnalysisStatus = "";
        registrationStatus = "";
        normalizationStatus = "";
        rowEnabled = true;
        currentFilterType = AstroPixelProcessor.frameTypes[0];
        filterName = "noFilter";

      }
    }

    //look if a range of rows is selected on the frame table
    int selectionIndexStart = IntegrationController.frameTable.getSelectionModel().getMinSelectionIndex();
    int selectionIndexEnd = IntegrationController.frameTable.getSelectionModel().getMaxSelectionIndex();
    boolean someRowsShiftPressedSelected = false;
    // Min and max are -1 when nothing is selected, and equal when a single row is selected. Only a
    // selection spanning at least two indices sets the flag, e.g. rows 3 to 5 give 3 and 5. A
    // single-row selection leaves rowMarks untouched.
    if (selectionIndexStart >= 0 && selectionIndexEnd >= 0 && selectionIndexStart != selectionIndexEnd) {
      someRowsShiftPressedSelected = true;

      //clear off preceding selection row colorizing
      if (IntegrationController.rowMarks != null) {
        // Column 1 is reset before the new range is tagged, so tags from a previous, wider range
        // do not linger. Without a backup, column 1 is cleared to false. With one, columns 0 and 1
        // are copied back from rowMarksBackup, which must have at least as many entries as
        // rowMarks.
        if (IntegrationController.rowMarksBackup == null) {
          for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
            IntegrationController.rowMarks[i][1] = false;
          }

        } else {
          for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
            IntegrationController.rowMarks[i][0] = IntegrationController.rowMarksBackup[i][0];
            IntegrationController.rowMarks[i][1] = IntegrationController.rowMarksBackup[i][1];
          }
        }

        //tag current selection
        for (int i = selectionIndexStart; i <= selectionIndexEnd; i++) {
          IntegrationController.rowMarks[i][1] = true;

        }
      }
    }

    // Focused and anchor rows are tested first, so their colors win over reference, failure and
    // filter colors. In all three of these branches, a file label containing " REF" gets navyDark
    // on backgroundColor.
    if (row == IntegrationController.selectedFrameRow && row == IntegrationController.anchorRow) {
      if (currentFile.contains(" REF")) {
        c.setBackground(owner.navyDark);
        c.setForeground(owner.backgroundColor);
      } else {
        c.setBackground(owner.indigoDark);
        c.setForeground(owner.offWhite);
      }

    } else if (row == IntegrationController.selectedFrameRow && row != IntegrationController.anchorRow) {
      // Same colors as the branch above; anchorRow only changes the outcome when the row is not
      // the focused one.
      if (currentFile.contains(" REF")) {
        c.setBackground(owner.navyDark);
        c.setForeground(owner.backgroundColor);
      } else {
        c.setBackground(owner.indigoDark);
        c.setForeground(owner.offWhite);
      }

    } else if (row != IntegrationController.selectedFrameRow && row == IntegrationController.anchorRow) {
      // A non-focused anchor row that is not a reference gets skyBlue, the same background the
      // final overlay gives to marked rows.
      if (currentFile.contains(" REF")) {
        c.setBackground(owner.navyDark);
        c.setForeground(owner.backgroundColor);
      } else {
        c.setBackground(owner.skyBlue);
        c.setForeground(owner.darkGray);
      }
    } else if (currentFile.contains(" REF")) {
      // The " REF" test comes before the failure test, so a reference row with a failed status
      // still shows as a reference.
      c.setBackground(owner.darkGray);
      c.setForeground(owner.backgroundColor);

    } else if (starAnalysisStatus.contains("star analysis failed") | registrationStatus.contains("registration failed") | normalizationStatus.contains("normalization failed") | rowEnabled.equals(false)) {
      // The condition above uses non-short-circuit |, so every test runs, and any one failure text
      // or a disabled row enters this block. A disabled row wins over any failure. Otherwise, the
      // seven combinations of star (S), registration (R) and normalization (N) failures map as
      // follows: S alone gets cream/peach, R with or without S (no N) gets paleYellow/salmon, and
      // any combination containing N gets apricot/pink.
      if (rowEnabled.equals(false)) {
        c.setBackground(owner.lightGray);
        c.setForeground(owner.mediumGray);

      } else if (starAnalysisStatus.contains("star analysis failed") && !registrationStatus.contains("registration failed") && !normalizationStatus.contains("normalization failed")) {
        // (row & 0x01) is 0 for even rows, so failed rows alternate backgrounds: row 4 gets
        // creamColor and row 5 gets peachColor.
        if ((row & 0x01) == 0) {
          c.setBackground(owner.creamColor);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.peachColor);
          c.setForeground(owner.darkGray);
        }

      } else if (starAnalysisStatus.contains("star analysis failed") && registrationStatus.contains("registration failed") && !normalizationStatus.contains("normalization failed")) {
        // Star analysis and registration both failed, normalization fine; shares the
        // paleYellow/salmon pair with a registration-only failure.
        if ((row & 0x01) == 0) {
          c.setBackground(owner.paleYellow);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.salmonColor);
          c.setForeground(owner.darkGray);
        }

      } else if (!starAnalysisStatus.contains("star analysis failed") && registrationStatus.contains("registration failed") && !normalizationStatus.contains("normalization failed")) {
        // Registration failed alone; the same alternating pair as the branch above.
        if ((row & 0x01) == 0) {
          c.setBackground(owner.paleYellow);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.salmonColor);
          c.setForeground(owner.darkGray);
        }

      } else if (!starAnalysisStatus.contains("star analysis failed") && !registrationStatus.contains("registration failed") && normalizationStatus.contains("normalization failed")) {
        // Normalization failed alone. The next three branches add registration, star analysis, or
        // both, and all use the same apricot/pink pair, so any normalization failure looks alike.
        if ((row & 0x01) == 0) {
          c.setBackground(owner.apricotColor);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.pinkColor);
          c.setForeground(owner.darkGray);
        }

      } else if (!starAnalysisStatus.contains("star analysis failed") && registrationStatus.contains("registration failed") && normalizationStatus.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.apricotColor);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.pinkColor);
          c.setForeground(owner.darkGray);
        }

      } else if (starAnalysisStatus.contains("star analysis failed") && !registrationStatus.contains("registration failed") && normalizationStatus.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.apricotColor);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.pinkColor);
          c.setForeground(owner.darkGray);
        }

      } else if (starAnalysisStatus.contains("star analysis failed") && registrationStatus.contains("registration failed") && normalizationStatus.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.apricotColor);
          c.setForeground(owner.darkGray);
        } else {
          c.setBackground(owner.pinkColor);
          c.setForeground(owner.darkGray);
        }
      }

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[0])) {
      // Rows of the first frame type, including rows that kept the defaults, are colored by filter
      // name, and the first matching test wins. Both sides are lowercased. Each test mixes a
      // contains check against a filterNames entry with literal substrings, but "r", "g", "b" and
      // "l" must equal the whole name. So "R" alone matches red, while a longer name needs the
      // filterNames[1] substring.
      if (filterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | filterName.toLowerCase().equals("r")) {
        //red
        c.setBackground(owner.darkRed);
        c.setForeground(owner.lightText);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | filterName.toLowerCase().equals("g")) {
        //green
        c.setBackground(owner.darkGreen);
        c.setForeground(owner.lightText5);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | filterName.toLowerCase().equals("b")) {
        //blue
        c.setBackground(owner.navyBlue);
        c.setForeground(owner.lightText7);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | filterName.toLowerCase().contains("h-alpha") | filterName.toLowerCase().contains("ha")
          | filterName.toLowerCase().contains("h a") | filterName.toLowerCase().contains("h-a")
          | filterName.toLowerCase().contains("hydrogen-alfa") | filterName.toLowerCase().contains("hydrogen-a")
          | filterName.toLowerCase().contains("hydrogen alpha") | filterName.toLowerCase().contains("hydrogen alfa")
          | filterName.toLowerCase().contains("hydrogen a")) {
        //hydrogen alfa
        c.setBackground(owner.deepRed);
        c.setForeground(owner.lightText2);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | filterName.toLowerCase().contains("sulphurii") | filterName.toLowerCase().contains("sii")
          | filterName.toLowerCase().contains("s ii") | filterName.toLowerCase().contains("s2")
          | filterName.toLowerCase().contains("sulphur-ii") | filterName.toLowerCase().contains("sulphur ii")
          | filterName.toLowerCase().contains("sulfurii") | filterName.toLowerCase().contains("sulfur-ii")
          | filterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.darkerRed);
        c.setForeground(owner.lightText3);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | filterName.toLowerCase().contains("oxygeniii") | filterName.toLowerCase().contains("oiii")
          | filterName.toLowerCase().contains("o iii") | filterName.toLowerCase().contains("o3")
          | filterName.toLowerCase().contains("oxygen-iii") | filterName.toLowerCase().contains("oxygen iii")
          | filterName.toLowerCase().contains("oxygen 3") | filterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.tealDark);
        c.setForeground(owner.lightText6);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | filterName.toLowerCase().contains("luminance") | filterName.toLowerCase().equals("l")
          | filterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.slateGray);
        c.setForeground(owner.lightText9);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | filterName.toLowerCase().contains("h-beta") | filterName.toLowerCase().contains("hb")
          | filterName.toLowerCase().contains("h b") | filterName.toLowerCase().contains("h-b")
          | filterName.toLowerCase().contains("hydrogen-beta") | filterName.toLowerCase().contains("hydrogen-b")
          | filterName.toLowerCase().contains("hydrogen beta") | filterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.steelBlue);
        c.setForeground(owner.lightText8);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | filterName.toLowerCase().contains("nitrogenii") | filterName.toLowerCase().contains("nitrogen2")
          | filterName.toLowerCase().contains("nii") | filterName.toLowerCase().contains("n ii")
          | filterName.toLowerCase().contains("n2") | filterName.toLowerCase().contains("nitrogen-ii")
          | filterName.toLowerCase().contains("nitrogen ii") | filterName.toLowerCase().contains("nitrogen-2")
          | filterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.darkestRed);
        c.setForeground(owner.lightText4);

      } else {
        // No filter test matched; these are the same colors as the final fallback for frame types
        // not listed below.
        c.setBackground(owner.charcoalGray);
        c.setForeground(owner.lightText10);
      }

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[1])) {
      // Same filter tests and colors as the first frame type; only the unmatched fallback differs,
      // using dimGray instead of charcoalGray.
      if (filterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | filterName.toLowerCase().equals("r")) {
        //red
        c.setBackground(owner.darkRed);
        c.setForeground(owner.lightText);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | filterName.toLowerCase().equals("g")) {
        //green
        c.setBackground(owner.darkGreen);
        c.setForeground(owner.lightText5);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | filterName.toLowerCase().equals("b")) {
        //blue
        c.setBackground(owner.navyBlue);
        c.setForeground(owner.lightText7);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | filterName.toLowerCase().contains("h-alpha") | filterName.toLowerCase().contains("ha")
          | filterName.toLowerCase().contains("h a") | filterName.toLowerCase().contains("h-a")
          | filterName.toLowerCase().contains("hydrogen-alfa") | filterName.toLowerCase().contains("hydrogen-a")
          | filterName.toLowerCase().contains("hydrogen alpha") | filterName.toLowerCase().contains("hydrogen alfa")
          | filterName.toLowerCase().contains("hydrogen a")) {
        //ha
        c.setBackground(owner.deepRed);
        c.setForeground(owner.lightText2);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | filterName.toLowerCase().contains("sulphurii") | filterName.toLowerCase().contains("sii")
          | filterName.toLowerCase().contains("s ii") | filterName.toLowerCase().contains("s2")
          | filterName.toLowerCase().contains("sulphur-ii") | filterName.toLowerCase().contains("sulphur ii")
          | filterName.toLowerCase().contains("sulfurii") | filterName.toLowerCase().contains("sulfur-ii")
          | filterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.darkerRed);
        c.setForeground(owner.lightText3);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | filterName.toLowerCase().contains("oxygeniii") | filterName.toLowerCase().contains("oiii")
          | filterName.toLowerCase().contains("o iii") | filterName.toLowerCase().contains("o3")
          | filterName.toLowerCase().contains("oxygen-iii") | filterName.toLowerCase().contains("oxygen iii")
          | filterName.toLowerCase().contains("oxygen 3") | filterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.tealDark);
        c.setForeground(owner.lightText6);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | filterName.toLowerCase().contains("luminance") | filterName.toLowerCase().equals("l")
          | filterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.slateGray);
        c.setForeground(owner.lightText9);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | filterName.toLowerCase().contains("h-beta") | filterName.toLowerCase().contains("hb")
          | filterName.toLowerCase().contains("h b") | filterName.toLowerCase().contains("h-b")
          | filterName.toLowerCase().contains("hydrogen-beta") | filterName.toLowerCase().contains("hydrogen-b")
          | filterName.toLowerCase().contains("hydrogen beta") | filterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.steelBlue);
        c.setForeground(owner.lightText8);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | filterName.toLowerCase().contains("nitrogenii") | filterName.toLowerCase().contains("nitrogen2")
          | filterName.toLowerCase().contains("nii") | filterName.toLowerCase().contains("n ii")
          | filterName.toLowerCase().contains("n2") | filterName.toLowerCase().contains("nitrogen-ii")
          | filterName.toLowerCase().contains("nitrogen ii") | filterName.toLowerCase().contains("nitrogen-2")
          | filterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.darkestRed);
        c.setForeground(owner.lightText4);

      } else {
        c.setBackground(owner.dimGray);
        c.setForeground(owner.lightText11);
      }

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[2])) {
      // Frame types with one fixed color pair regardless of filter. Several pairs are shared:
      // entries 2 and 8 use white2, 3 and 9 use lightGray2, 11 and 12 use mintWhite, and 13 to 15
      // use silver.
      c.setBackground(owner.white2);
      c.setForeground(owner.nearBlack3);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[3])) {
      c.setBackground(owner.lightGray2);
      c.setForeground(owner.dimGray2);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[11])) {
      c.setBackground(owner.mintWhite);
      c.setForeground(owner.nearBlack4);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[4])) {
      c.setBackground(owner.gray180);
      c.setForeground(owner.charcoal2);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[6])) {
      c.setBackground(owner.white);
      c.setForeground(owner.nearBlack);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[7])) {
      // Entry 7 repeats the filter tests of entry 1, with the same dimGray fallback.
      if (filterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | filterName.toLowerCase().equals("r")) {
        //red

        c.setBackground(owner.darkRed);
        c.setForeground(owner.lightText);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | filterName.toLowerCase().equals("g")) {
        //green

        c.setBackground(owner.darkGreen);
        c.setForeground(owner.lightText5);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | filterName.toLowerCase().equals("b")) {
        //blue

        c.setBackground(owner.navyBlue);
        c.setForeground(owner.lightText7);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | filterName.toLowerCase().contains("h-alpha") | filterName.toLowerCase().contains("ha")
          | filterName.toLowerCase().contains("h a") | filterName.toLowerCase().contains("h-a")
          | filterName.toLowerCase().contains("hydrogen-alfa") | filterName.toLowerCase().contains("hydrogen-a")
          | filterName.toLowerCase().contains("hydrogen alpha") | filterName.toLowerCase().contains("hydrogen alfa")
          | filterName.toLowerCase().contains("hydrogen a")) {
        //ha
        c.setBackground(owner.deepRed);
        c.setForeground(owner.lightText2);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | filterName.toLowerCase().contains("sulphurii") | filterName.toLowerCase().contains("sii")
          | filterName.toLowerCase().contains("s ii") | filterName.toLowerCase().contains("s2")
          | filterName.toLowerCase().contains("sulphur-ii") | filterName.toLowerCase().contains("sulphur ii")
          | filterName.toLowerCase().contains("sulfurii") | filterName.toLowerCase().contains("sulfur-ii")
          | filterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.darkerRed);
        c.setForeground(owner.lightText3);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | filterName.toLowerCase().contains("oxygeniii") | filterName.toLowerCase().contains("oiii")
          | filterName.toLowerCase().contains("o iii") | filterName.toLowerCase().contains("o3")
          | filterName.toLowerCase().contains("oxygen-iii") | filterName.toLowerCase().contains("oxygen iii")
          | filterName.toLowerCase().contains("oxygen 3") | filterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.tealDark);
        c.setForeground(owner.lightText6);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | filterName.toLowerCase().contains("luminance") | filterName.toLowerCase().equals("l")
          | filterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.slateGray);
        c.setForeground(owner.lightText9);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | filterName.toLowerCase().contains("h-beta") | filterName.toLowerCase().contains("hb")
          | filterName.toLowerCase().contains("h b") | filterName.toLowerCase().contains("h-b")
          | filterName.toLowerCase().contains("hydrogen-beta") | filterName.toLowerCase().contains("hydrogen-b")
          | filterName.toLowerCase().contains("hydrogen beta") | filterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.steelBlue);
        c.setForeground(owner.lightText8);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | filterName.toLowerCase().contains("nitrogenii") | filterName.toLowerCase().contains("nitrogen2")
          | filterName.toLowerCase().contains("nii") | filterName.toLowerCase().contains("n ii")
          | filterName.toLowerCase().contains("n2") | filterName.toLowerCase().contains("nitrogen-ii")
          | filterName.toLowerCase().contains("nitrogen ii") | filterName.toLowerCase().contains("nitrogen-2")
          | filterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.darkestRed);
        c.setForeground(owner.lightText4);

      } else {
        c.setBackground(owner.dimGray);
        c.setForeground(owner.lightText11);

      }
    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[8])) {
      c.setBackground(owner.white2);
      c.setForeground(owner.nearBlack3);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[12])) {
      c.setBackground(owner.mintWhite);
      c.setForeground(owner.nearBlack4);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[9])) {
      c.setBackground(owner.lightGray2);
      c.setForeground(owner.dimGray2);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[10])) {

      // Entry 10 repeats the filter tests, with roseColor on charcoal as its unmatched fallback.
      if (filterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | filterName.toLowerCase().equals("r")) {
        //red
        c.setBackground(owner.darkRed);
        c.setForeground(owner.lightText);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | filterName.toLowerCase().equals("g")) {
        //green
        c.setBackground(owner.darkGreen);
        c.setForeground(owner.lightText5);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | filterName.toLowerCase().equals("b")) {
        //blue
        c.setBackground(owner.navyBlue);
        c.setForeground(owner.lightText7);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | filterName.toLowerCase().contains("h-alpha") | filterName.toLowerCase().contains("ha")
          | filterName.toLowerCase().contains("h a") | filterName.toLowerCase().contains("h-a")
          | filterName.toLowerCase().contains("hydrogen-alfa") | filterName.toLowerCase().contains("hydrogen-a")
          | filterName.toLowerCase().contains("hydrogen alpha") | filterName.toLowerCase().contains("hydrogen alfa")
          | filterName.toLowerCase().contains("hydrogen a")) {
        //ha
        c.setBackground(owner.deepRed);
        c.setForeground(owner.lightText2);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | filterName.toLowerCase().contains("sulphurii") | filterName.toLowerCase().contains("sii")
          | filterName.toLowerCase().contains("s ii") | filterName.toLowerCase().contains("s2")
          | filterName.toLowerCase().contains("sulphur-ii") | filterName.toLowerCase().contains("sulphur ii")
          | filterName.toLowerCase().contains("sulfurii") | filterName.toLowerCase().contains("sulfur-ii")
          | filterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.darkerRed);
        c.setForeground(owner.lightText3);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | filterName.toLowerCase().contains("oxygeniii") | filterName.toLowerCase().contains("oiii")
          | filterName.toLowerCase().contains("o iii") | filterName.toLowerCase().contains("o3")
          | filterName.toLowerCase().contains("oxygen-iii") | filterName.toLowerCase().contains("oxygen iii")
          | filterName.toLowerCase().contains("oxygen 3") | filterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.tealDark);
        c.setForeground(owner.lightText6);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | filterName.toLowerCase().contains("luminance") | filterName.toLowerCase().equals("l")
          | filterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.slateGray);
        c.setForeground(owner.lightText9);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | filterName.toLowerCase().contains("h-beta") | filterName.toLowerCase().contains("hb")
          | filterName.toLowerCase().contains("h b") | filterName.toLowerCase().contains("h-b")
          | filterName.toLowerCase().contains("hydrogen-beta") | filterName.toLowerCase().contains("hydrogen-b")
          | filterName.toLowerCase().contains("hydrogen beta") | filterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.steelBlue);
        c.setForeground(owner.lightText8);

      } else if (filterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | filterName.toLowerCase().contains("nitrogenii") | filterName.toLowerCase().contains("nitrogen2")
          | filterName.toLowerCase().contains("nii") | filterName.toLowerCase().contains("n ii")
          | filterName.toLowerCase().contains("n2") | filterName.toLowerCase().contains("nitrogen-ii")
          | filterName.toLowerCase().contains("nitrogen ii") | filterName.toLowerCase().contains("nitrogen-2")
          | filterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.darkestRed);
        c.setForeground(owner.lightText4);

      } else {
        c.setBackground(owner.roseColor);
        c.setForeground(owner.charcoal);

      }

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[13])) {
      c.setBackground(owner.silver);
      c.setForeground(owner.charcoalAlt);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[14])) {
      c.setBackground(owner.silver);
      c.setForeground(owner.charcoalAlt);

    } else if (currentFilterType.equals(AstroPixelProcessor.frameTypes[15])) {
      c.setBackground(owner.silver);
      c.setForeground(owner.charcoalAlt);

    } else {
      // Any normalized frame type equal to none of the listed frameTypes entries ends here.
      c.setBackground(owner.charcoalGray);
      c.setForeground(owner.lightText10);
    }

    //colorize selected rows
    if ((IntegrationController.multipleRowsMarked | someRowsShiftPressedSelected) && IntegrationController.rowMarks != null
        && row < IntegrationController.rowMarks.length
        && ((boolean) IntegrationController.rowMarks[row][1] | (row >= selectionIndexStart && row <= selectionIndexEnd))) {

      //exception focused current file row: REF
      if (currentFile.contains(" REF")) {
        // The overlay applies only when marking is active (multipleRowsMarked, or a range found
        // above), rowMarks exists, and the row is within it. The row must also be tagged in column
        // 1 or lie in the current min-max range. For example, with rows 3 to 5 selected, row 4
        // passes because 4 >= 3 and 4 <= 5. With nothing selected, both indices are -1, so only
        // the tag counts. It replaces every color chosen above.
        c.setBackground(owner.navyDark);
        c.setForeground(owner.backgroundColor);

        //exception focused current file row: focused
      } else if (row == IntegrationController.selectedFrameRow) {
        // Among marked rows, the focused non-reference row gets paleBlue instead of the skyBlue
        // given to the others.
        c.setBackground(owner.paleBlue);
        c.setForeground(owner.offWhite);

      } else {
        // Disabled marked rows keep mediumGray text on the skyBlue mark, so they still read as
        // disabled.
        if (rowEnabled.equals(false)) {
          c.setBackground(owner.skyBlue);
          c.setForeground(owner.mediumGray);

        } else {
          c.setBackground(owner.skyBlue);
          c.setForeground(owner.darkGray);

        }
      }

    }



    // Returns the renderer's component, now carrying the final colors, for JTable to paint this
    // cell.
    return c;
  }
}
