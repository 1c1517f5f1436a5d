package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class RowColorTable extends JTable {

  final IntegrationController owner;

  RowColorTable(IntegrationController s) {
    super();
    this.owner = s;
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row,
      int column) {

    // The base renderer is prepared first so that every colour set below overrides whatever the
    // base renderer chose for this cell.
    Component c = super.prepareRenderer(renderer, row, column);
    // These defaults stand when frameRows is null or the row lies past its end, so such rows fall
    // through to the filter-type branches with the first filter type and the "noFilter" name.
    String currentFile = "";
    String s = "";
    String r = "";
    String n = "";
    Boolean b = true;
    String currentFilterName = "";
    String currentFilterType = AstroPixelProcessor.filterTypes[0];
    String previousFilterName = "noFilter";

    if (IntegrationController.frameRows != null) {
      try {
        if (row < IntegrationController.frameRows.length) {
          // Columns read from frameRows are 10 (file label), 6, 11 and 7 (status texts), 0
          // (enabled flag), 1 (filter type) and 2 (file). Each cast must match the stored type,
          // because only an index error is caught here.
          currentFile = (String) IntegrationController.frameRows[row][10];
          s = (String) IntegrationController.frameRows[row][6];
          r = (String) IntegrationController.frameRows[row][11];
          n = (String) IntegrationController.frameRows[row][7];
          b = (Boolean) IntegrationController.frameRows[row][0];
          // The filter type is passed through normalizeFilter so that it can be compared by equals
          // against the entries of AstroPixelProcessor.filterTypes.
          currentFilterType = IntegrationController.normalizeFilter((String) IntegrationController.frameRows[row][1]);
          // The filter name comes from launchRegistration on the row's file and hasRegions, and
          // this call runs every time a cell of the row is painted.
          previousFilterName = IntegrationController.launchRegistration((File) IntegrationController.frameRows[row][2], IntegrationController.hasRegions);
        }

      } catch (ArrayIndexOutOfBoundsException e) {
        // Some fields may already hold values from the row when the index error is thrown, so
        // every field is reset to the same defaults as above.
        currentFile = "";
        s = "";
        r = "";
        n = "";
        b = true;
        String currentFileFilterType = "";
        currentFilterType = AstroPixelProcessor.filterTypes[0];
        previousFilterName = "noFilter";

      }
    }

    //look if a range of rows is selected on the frame table
    int selectionIndexStart = IntegrationController.frameTable.getSelectionModel().getMinSelectionIndex();
    // A range counts only when the min and max selection indices differ. A single selected row, or
    // no selection (both -1), leaves the saved tagging untouched.
    int selectionIndexEnd = IntegrationController.frameTable.getSelectionModel().getMaxSelectionIndex();
    boolean someRowsShiftPressedSelected = false;
    if (selectionIndexStart >= 0 && selectionIndexEnd >= 0 && selectionIndexStart != selectionIndexEnd) {
      someRowsShiftPressedSelected = true;

      //clear off preceding selection row colorizing
      if (IntegrationController.selectedFrameRows != null) {
        // Without a saved snapshot, every tag in column 1 is cleared. With one, both columns are
        // restored from savedSelectionRows, which must have at least as many rows as
        // selectedFrameRows.
        if (IntegrationController.savedSelectionRows == null) {
          for (int i = 0; i < IntegrationController.selectedFrameRows.length; i++) {
            IntegrationController.selectedFrameRows[i][1] = false;
          }

        } else {
          for (int i = 0; i < IntegrationController.selectedFrameRows.length; i++) {
            IntegrationController.selectedFrameRows[i][0] = IntegrationController.savedSelectionRows[i][0];
            IntegrationController.selectedFrameRows[i][1] = IntegrationController.savedSelectionRows[i][1];
          }
        }

        //tag current selection
        for (int i = selectionIndexStart; i <= selectionIndexEnd; i++) {
          // Column 1 is tagged for every index from start to end inclusive, so selectedFrameRows
          // must have at least selectionIndexEnd + 1 rows. This shared table is written during
          // painting, once for each rendered cell.
          IntegrationController.selectedFrameRows[i][1] = true;

        }
      }
    }

    // The order of these checks sets precedence. Focus and anchor rows come first, then REF rows,
    // then disabled or failed rows, then the filter type. The final selection overlay below can
    // still repaint any of them.
    if (row == IntegrationController.focusRow && row == IntegrationController.anchorRow) {
      // Focus and anchor rows whose file label contains " REF", with its leading space, always
      // take the REF colours before any focus or anchor colours.
      if (currentFile.contains(" REF")) {
        c.setBackground(owner.refRowBackground);
        c.setForeground(owner.backgroundColor);
      } else {
        c.setBackground(owner.focusRowBackground);
        c.setForeground(owner.focusRowForeground);
      }

    } else if (row == IntegrationController.focusRow && row != IntegrationController.anchorRow) {
      if (currentFile.contains(" REF")) {
        c.setBackground(owner.refRowBackground);
        c.setForeground(owner.backgroundColor);
      } else {
        c.setBackground(owner.focusRowBackground);
        c.setForeground(owner.focusRowForeground);
      }

    } else if (row != IntegrationController.focusRow && row == IntegrationController.anchorRow) {
      if (currentFile.contains(" REF")) {
        c.setBackground(owner.refRowBackground);
        c.setForeground(owner.backgroundColor);
      } else {
        c.setBackground(owner.selectedRowBackground);
        c.setForeground(owner.textColor);
      }
    } else if (currentFile.contains(" REF")) {
      // A REF row that is neither focused nor anchored uses the text colour as background and the
      // background colour as text.
      c.setBackground(owner.textColor);
      c.setForeground(owner.backgroundColor);

    } else if (s.contains("star analysis failed") | r.contains("registration failed") | n.contains("normalization failed") | b.equals(false)) {
      // A disabled row (column 0 false) gets the disabled colours whatever its failure texts say.
      if (b.equals(false)) {
        c.setBackground(owner.disabledRowBackground);
        c.setForeground(owner.disabledRowForeground);

      } else if (s.contains("star analysis failed") && !r.contains("registration failed") && !n.contains("normalization failed")) {
        // Rows alternate by parity: row & 1 == 0 picks the even colour. Row 4 uses the even
        // colour, row 5 the odd one.
        if ((row & 0x01) == 0) {
          c.setBackground(owner.starFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.starFailedOddBackground);
          c.setForeground(owner.textColor);
        }

      } else if (s.contains("star analysis failed") && r.contains("registration failed") && !n.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.registrationFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.registrationFailedOddBackground);
          c.setForeground(owner.textColor);
        }

      } else if (!s.contains("star analysis failed") && r.contains("registration failed") && !n.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.registrationFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.registrationFailedOddBackground);
          c.setForeground(owner.textColor);
        }

      } else if (!s.contains("star analysis failed") && !r.contains("registration failed") && n.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.normalizationFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.normalizationFailedOddBackground);
          c.setForeground(owner.textColor);
        }

      } else if (!s.contains("star analysis failed") && r.contains("registration failed") && n.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.normalizationFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.normalizationFailedOddBackground);
          c.setForeground(owner.textColor);
        }

      } else if (s.contains("star analysis failed") && !r.contains("registration failed") && n.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.normalizationFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.normalizationFailedOddBackground);
          c.setForeground(owner.textColor);
        }

      } else if (s.contains("star analysis failed") && r.contains("registration failed") && n.contains("normalization failed")) {
        if ((row & 0x01) == 0) {
          c.setBackground(owner.normalizationFailedEvenBackground);
          c.setForeground(owner.textColor);
        } else {
          c.setBackground(owner.normalizationFailedOddBackground);
          c.setForeground(owner.textColor);
        }
      }

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[0])) {
      // The single letters "r", "g" and "b" must match the whole name, while the filterNames
      // entries only need to appear somewhere in it.
      if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | previousFilterName.toLowerCase().equals("r")) {
        //red
        c.setBackground(owner.redBackground);
        c.setForeground(owner.redForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | previousFilterName.toLowerCase().equals("g")) {
        //green
        c.setBackground(owner.greenBackground);
        c.setForeground(owner.greenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | previousFilterName.toLowerCase().equals("b")) {
        //blue
        c.setBackground(owner.blueBackground);
        c.setForeground(owner.blueForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-alpha") | previousFilterName.toLowerCase().contains("ha")
          | previousFilterName.toLowerCase().contains("h a") | previousFilterName.toLowerCase().contains("h-a")
          | previousFilterName.toLowerCase().contains("hydrogen-alfa") | previousFilterName.toLowerCase().contains("hydrogen-a")
          | previousFilterName.toLowerCase().contains("hydrogen alpha") | previousFilterName.toLowerCase().contains("hydrogen alfa")
          | previousFilterName.toLowerCase().contains("hydrogen a")) {
        //hydrogen alfa
        c.setBackground(owner.hydrogenAlphaBackground);
        c.setForeground(owner.hydrogenAlphaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | previousFilterName.toLowerCase().contains("sulphurii") | previousFilterName.toLowerCase().contains("sii")
          | previousFilterName.toLowerCase().contains("s ii") | previousFilterName.toLowerCase().contains("s2")
          | previousFilterName.toLowerCase().contains("sulphur-ii") | previousFilterName.toLowerCase().contains("sulphur ii")
          | previousFilterName.toLowerCase().contains("sulfurii") | previousFilterName.toLowerCase().contains("sulfur-ii")
          | previousFilterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.sulphurBackground);
        c.setForeground(owner.sulphurForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | previousFilterName.toLowerCase().contains("oxygeniii") | previousFilterName.toLowerCase().contains("oiii")
          | previousFilterName.toLowerCase().contains("o iii") | previousFilterName.toLowerCase().contains("o3")
          | previousFilterName.toLowerCase().contains("oxygen-iii") | previousFilterName.toLowerCase().contains("oxygen iii")
          | previousFilterName.toLowerCase().contains("oxygen 3") | previousFilterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.oxygenBackground);
        c.setForeground(owner.oxygenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | previousFilterName.toLowerCase().contains("luminance") | previousFilterName.toLowerCase().equals("l")
          | previousFilterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.luminanceBackground);
        c.setForeground(owner.luminanceForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-beta") | previousFilterName.toLowerCase().contains("hb")
          | previousFilterName.toLowerCase().contains("h b") | previousFilterName.toLowerCase().contains("h-b")
          | previousFilterName.toLowerCase().contains("hydrogen-beta") | previousFilterName.toLowerCase().contains("hydrogen-b")
          | previousFilterName.toLowerCase().contains("hydrogen beta") | previousFilterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.hydrogenBetaBackground);
        c.setForeground(owner.hydrogenBetaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | previousFilterName.toLowerCase().contains("nitrogenii") | previousFilterName.toLowerCase().contains("nitrogen2")
          | previousFilterName.toLowerCase().contains("nii") | previousFilterName.toLowerCase().contains("n ii")
          | previousFilterName.toLowerCase().contains("n2") | previousFilterName.toLowerCase().contains("nitrogen-ii")
          | previousFilterName.toLowerCase().contains("nitrogen ii") | previousFilterName.toLowerCase().contains("nitrogen-2")
          | previousFilterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.nitrogenBackground);
        c.setForeground(owner.nitrogenForeground);

      } else {
        // An unrecognised name under this filter type uses the no-filter colours, while the other
        // name-matching filter types use an unlisted-filter colour instead.
        c.setBackground(owner.noFilterBackground);
        c.setForeground(owner.noFilterForeground);
      }

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[1])) {
      if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | previousFilterName.toLowerCase().equals("r")) {
        //red
        c.setBackground(owner.redBackground);
        c.setForeground(owner.redForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | previousFilterName.toLowerCase().equals("g")) {
        //green
        c.setBackground(owner.greenBackground);
        c.setForeground(owner.greenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | previousFilterName.toLowerCase().equals("b")) {
        //blue
        c.setBackground(owner.blueBackground);
        c.setForeground(owner.blueForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-alpha") | previousFilterName.toLowerCase().contains("ha")
          | previousFilterName.toLowerCase().contains("h a") | previousFilterName.toLowerCase().contains("h-a")
          | previousFilterName.toLowerCase().contains("hydrogen-alfa") | previousFilterName.toLowerCase().contains("hydrogen-a")
          | previousFilterName.toLowerCase().contains("hydrogen alpha") | previousFilterName.toLowerCase().contains("hydrogen alfa")
          | previousFilterName.toLowerCase().contains("hydrogen a")) {
        //ha
        c.setBackground(owner.hydrogenAlphaBackground);
        c.setForeground(owner.hydrogenAlphaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | previousFilterName.toLowerCase().contains("sulphurii") | previousFilterName.toLowerCase().contains("sii")
          | previousFilterName.toLowerCase().contains("s ii") | previousFilterName.toLowerCase().contains("s2")
          | previousFilterName.toLowerCase().contains("sulphur-ii") | previousFilterName.toLowerCase().contains("sulphur ii")
          | previousFilterName.toLowerCase().contains("sulfurii") | previousFilterName.toLowerCase().contains("sulfur-ii")
          | previousFilterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.sulphurBackground);
        c.setForeground(owner.sulphurForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | previousFilterName.toLowerCase().contains("oxygeniii") | previousFilterName.toLowerCase().contains("oiii")
          | previousFilterName.toLowerCase().contains("o iii") | previousFilterName.toLowerCase().contains("o3")
          | previousFilterName.toLowerCase().contains("oxygen-iii") | previousFilterName.toLowerCase().contains("oxygen iii")
          | previousFilterName.toLowerCase().contains("oxygen 3") | previousFilterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.oxygenBackground);
        c.setForeground(owner.oxygenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | previousFilterName.toLowerCase().contains("luminance") | previousFilterName.toLowerCase().equals("l")
          | previousFilterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.luminanceBackground);
        c.setForeground(owner.luminanceForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-beta") | previousFilterName.toLowerCase().contains("hb")
          | previousFilterName.toLowerCase().contains("h b") | previousFilterName.toLowerCase().contains("h-b")
          | previousFilterName.toLowerCase().contains("hydrogen-beta") | previousFilterName.toLowerCase().contains("hydrogen-b")
          | previousFilterName.toLowerCase().contains("hydrogen beta") | previousFilterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.hydrogenBetaBackground);
        c.setForeground(owner.hydrogenBetaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | previousFilterName.toLowerCase().contains("nitrogenii") | previousFilterName.toLowerCase().contains("nitrogen2")
          | previousFilterName.toLowerCase().contains("nii") | previousFilterName.toLowerCase().contains("n ii")
          | previousFilterName.toLowerCase().contains("n2") | previousFilterName.toLowerCase().contains("nitrogen-ii")
          | previousFilterName.toLowerCase().contains("nitrogen ii") | previousFilterName.toLowerCase().contains("nitrogen-2")
          | previousFilterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.nitrogenBackground);
        c.setForeground(owner.nitrogenForeground);

      } else {
        // A filter name that matches no known key under this type gets the unlisted-filter
        // colours.
        c.setBackground(owner.unlistedFilterBackground);
        c.setForeground(owner.unlistedFilterForeground);
      }

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[2])) {
      c.setBackground(owner.firstPaletteBackground);
      c.setForeground(owner.firstPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[3])) {
      c.setBackground(owner.thirdPaletteBackground);
      c.setForeground(owner.thirdPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[11])) {
      c.setBackground(owner.secondPaletteBackground);
      c.setForeground(owner.secondPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[4])) {
      c.setBackground(owner.fourthPaletteBackground);
      c.setForeground(owner.fourthPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[6])) {
      c.setBackground(owner.fifthPaletteBackground);
      c.setForeground(owner.fifthPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[7])) {
      if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | previousFilterName.toLowerCase().equals("r")) {
        //red

        c.setBackground(owner.redBackground);
        c.setForeground(owner.redForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | previousFilterName.toLowerCase().equals("g")) {
        //green

        c.setBackground(owner.greenBackground);
        c.setForeground(owner.greenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | previousFilterName.toLowerCase().equals("b")) {
        //blue

        c.setBackground(owner.blueBackground);
        c.setForeground(owner.blueForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-alpha") | previousFilterName.toLowerCase().contains("ha")
          | previousFilterName.toLowerCase().contains("h a") | previousFilterName.toLowerCase().contains("h-a")
          | previousFilterName.toLowerCase().contains("hydrogen-alfa") | previousFilterName.toLowerCase().contains("hydrogen-a")
          | previousFilterName.toLowerCase().contains("hydrogen alpha") | previousFilterName.toLowerCase().contains("hydrogen alfa")
          | previousFilterName.toLowerCase().contains("hydrogen a")) {
        //ha
        c.setBackground(owner.hydrogenAlphaBackground);
        c.setForeground(owner.hydrogenAlphaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | previousFilterName.toLowerCase().contains("sulphurii") | previousFilterName.toLowerCase().contains("sii")
          | previousFilterName.toLowerCase().contains("s ii") | previousFilterName.toLowerCase().contains("s2")
          | previousFilterName.toLowerCase().contains("sulphur-ii") | previousFilterName.toLowerCase().contains("sulphur ii")
          | previousFilterName.toLowerCase().contains("sulfurii") | previousFilterName.toLowerCase().contains("sulfur-ii")
          | previousFilterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.sulphurBackground);
        c.setForeground(owner.sulphurForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | previousFilterName.toLowerCase().contains("oxygeniii") | previousFilterName.toLowerCase().contains("oiii")
          | previousFilterName.toLowerCase().contains("o iii") | previousFilterName.toLowerCase().contains("o3")
          | previousFilterName.toLowerCase().contains("oxygen-iii") | previousFilterName.toLowerCase().contains("oxygen iii")
          | previousFilterName.toLowerCase().contains("oxygen 3") | previousFilterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.oxygenBackground);
        c.setForeground(owner.oxygenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | previousFilterName.toLowerCase().contains("luminance") | previousFilterName.toLowerCase().equals("l")
          | previousFilterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.luminanceBackground);
        c.setForeground(owner.luminanceForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-beta") | previousFilterName.toLowerCase().contains("hb")
          | previousFilterName.toLowerCase().contains("h b") | previousFilterName.toLowerCase().contains("h-b")
          | previousFilterName.toLowerCase().contains("hydrogen-beta") | previousFilterName.toLowerCase().contains("hydrogen-b")
          | previousFilterName.toLowerCase().contains("hydrogen beta") | previousFilterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.hydrogenBetaBackground);
        c.setForeground(owner.hydrogenBetaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | previousFilterName.toLowerCase().contains("nitrogenii") | previousFilterName.toLowerCase().contains("nitrogen2")
          | previousFilterName.toLowerCase().contains("nii") | previousFilterName.toLowerCase().contains("n ii")
          | previousFilterName.toLowerCase().contains("n2") | previousFilterName.toLowerCase().contains("nitrogen-ii")
          | previousFilterName.toLowerCase().contains("nitrogen ii") | previousFilterName.toLowerCase().contains("nitrogen-2")
          | previousFilterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.nitrogenBackground);
        c.setForeground(owner.nitrogenForeground);

      } else {
        c.setBackground(owner.unlistedFilterBackground);
        c.setForeground(owner.unlistedFilterForeground);

      }
    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[8])) {
      c.setBackground(owner.firstPaletteBackground);
      c.setForeground(owner.firstPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[12])) {
      c.setBackground(owner.secondPaletteBackground);
      c.setForeground(owner.secondPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[9])) {
      c.setBackground(owner.thirdPaletteBackground);
      c.setForeground(owner.thirdPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[10])) {

      if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) | previousFilterName.toLowerCase().equals("r")) {
        //red
        c.setBackground(owner.redBackground);
        c.setForeground(owner.redForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) | previousFilterName.toLowerCase().equals("g")) {
        //green
        c.setBackground(owner.greenBackground);
        c.setForeground(owner.greenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) | previousFilterName.toLowerCase().equals("b")) {
        //blue
        c.setBackground(owner.blueBackground);
        c.setForeground(owner.blueForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-alpha") | previousFilterName.toLowerCase().contains("ha")
          | previousFilterName.toLowerCase().contains("h a") | previousFilterName.toLowerCase().contains("h-a")
          | previousFilterName.toLowerCase().contains("hydrogen-alfa") | previousFilterName.toLowerCase().contains("hydrogen-a")
          | previousFilterName.toLowerCase().contains("hydrogen alpha") | previousFilterName.toLowerCase().contains("hydrogen alfa")
          | previousFilterName.toLowerCase().contains("hydrogen a")) {
        //ha
        c.setBackground(owner.hydrogenAlphaBackground);
        c.setForeground(owner.hydrogenAlphaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase())
          | previousFilterName.toLowerCase().contains("sulphurii") | previousFilterName.toLowerCase().contains("sii")
          | previousFilterName.toLowerCase().contains("s ii") | previousFilterName.toLowerCase().contains("s2")
          | previousFilterName.toLowerCase().contains("sulphur-ii") | previousFilterName.toLowerCase().contains("sulphur ii")
          | previousFilterName.toLowerCase().contains("sulfurii") | previousFilterName.toLowerCase().contains("sulfur-ii")
          | previousFilterName.toLowerCase().contains("sulfur ii")) {
        //sulphure ii
        c.setBackground(owner.sulphurBackground);
        c.setForeground(owner.sulphurForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase())
          | previousFilterName.toLowerCase().contains("oxygeniii") | previousFilterName.toLowerCase().contains("oiii")
          | previousFilterName.toLowerCase().contains("o iii") | previousFilterName.toLowerCase().contains("o3")
          | previousFilterName.toLowerCase().contains("oxygen-iii") | previousFilterName.toLowerCase().contains("oxygen iii")
          | previousFilterName.toLowerCase().contains("oxygen 3") | previousFilterName.toLowerCase().contains("oxygen3")) {
        //oxygen iii
        c.setBackground(owner.oxygenBackground);
        c.setForeground(owner.oxygenForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase())
          | previousFilterName.toLowerCase().contains("luminance") | previousFilterName.toLowerCase().equals("l")
          | previousFilterName.toLowerCase().contains("lum")) {
        //luminance
        c.setBackground(owner.luminanceBackground);
        c.setForeground(owner.luminanceForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase())
          | previousFilterName.toLowerCase().contains("h-beta") | previousFilterName.toLowerCase().contains("hb")
          | previousFilterName.toLowerCase().contains("h b") | previousFilterName.toLowerCase().contains("h-b")
          | previousFilterName.toLowerCase().contains("hydrogen-beta") | previousFilterName.toLowerCase().contains("hydrogen-b")
          | previousFilterName.toLowerCase().contains("hydrogen beta") | previousFilterName.toLowerCase().contains("hydrogen b")) {
        //hydrogen Beta
        c.setBackground(owner.hydrogenBetaBackground);
        c.setForeground(owner.hydrogenBetaForeground);

      } else if (previousFilterName.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase())
          | previousFilterName.toLowerCase().contains("nitrogenii") | previousFilterName.toLowerCase().contains("nitrogen2")
          | previousFilterName.toLowerCase().contains("nii") | previousFilterName.toLowerCase().contains("n ii")
          | previousFilterName.toLowerCase().contains("n2") | previousFilterName.toLowerCase().contains("nitrogen-ii")
          | previousFilterName.toLowerCase().contains("nitrogen ii") | previousFilterName.toLowerCase().contains("nitrogen-2")
          | previousFilterName.toLowerCase().contains("nitrogen 2")) {
        //nytrogen ii
        c.setBackground(owner.nitrogenBackground);
        c.setForeground(owner.nitrogenForeground);

      } else {
        c.setBackground(owner.altUnlistedFilterBackground);
        c.setForeground(owner.altUnlistedFilterForeground);

      }

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[13])) {
      c.setBackground(owner.sixthPaletteBackground);
      c.setForeground(owner.sixthPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[14])) {
      c.setBackground(owner.sixthPaletteBackground);
      c.setForeground(owner.sixthPaletteForeground);

    } else if (currentFilterType.equals(AstroPixelProcessor.filterTypes[15])) {
      c.setBackground(owner.sixthPaletteBackground);
      c.setForeground(owner.sixthPaletteForeground);

    } else {
      // Any filter type not listed above, including type 5, gets the no-filter colours.
      c.setBackground(owner.noFilterBackground);
      c.setForeground(owner.noFilterForeground);
    }

    //colorize selected rows
    if ((IntegrationController.showAllRows | someRowsShiftPressedSelected) && row < IntegrationController.selectedFrameRows.length
        && ((boolean) IntegrationController.selectedFrameRows[row][1] | (row >= selectionIndexStart && row <= selectionIndexEnd))) {

      //exception focused current file row: REF
      if (currentFile.contains(" REF")) {
        // Even inside a selection, a REF row keeps the REF colours.
        c.setBackground(owner.refRowBackground);
        c.setForeground(owner.backgroundColor);

        //exception focused current file row: focused
      } else if (row == IntegrationController.focusRow) {
        // The focused row inside a selection uses a colour of its own, so it stays distinct from
        // the other selected rows.
        c.setBackground(owner.focusSelectedBackground);
        c.setForeground(owner.focusRowForeground);

      } else {
        // Disabled rows keep the disabled text colour on the selection background, so they still
        // read as disabled inside a selection.
        if (b.equals(false)) {
          c.setBackground(owner.selectedRowBackground);
          c.setForeground(owner.disabledRowForeground);

        } else {
          c.setBackground(owner.selectedRowBackground);
          c.setForeground(owner.textColor);

        }
      }

    }

    Object placeholder = null;
    Object placeholder1 = null;
    Object placeholder2 = null;
    Object placeholder3 = null;
    Object placeholder4 = null;
    Object placeholder5 = null;


    return c;
  }
}
