/*
 * Popup menu for the frame list. Its constructor builds the menu items and gives each a listener
 * that holds a reference to this menu. The caller passes the table's selected rows through
 * setSelectedRows. The select, deselect and remove actions read those rows later and do nothing
 * when the count is not positive. The label of the sort-direction item is fixed when the menu is
 * built, using the reverse-sort checkbox.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ExportSettings extends JPopupMenu {

    static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    /**
     * The kk pattern prints the hour of day as 1–24, so a time just after midnight appears as
     * 24-05-09 rather than 00-05-09.
     */
    static final DateFormat fileStampFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
    private JMenuItem selectItem;
    private JMenuItem deselectItem;
    private JMenuItem removeItem;
    private JMenuItem deleteItem;
    private JMenuItem sortItem;
    /**
     * True unless the reverse-sort checkbox was ticked when this menu was built; it is not
     * refreshed afterwards.
     */
    Boolean sortWorstToBest;
    private JMenuItem sortOnFileName;
    private JMenuItem sortOnIsoGain;
    private JMenuItem sortOnExposure;
    private JMenuItem sortOnTimeShot;
    private JMenuItem sortOnStarDensity;
    private JMenuItem sortOnBackgroundLuminosity;
    private JMenuItem sortOnDispersion;
    private JMenuItem sortOnSnr;
    private JMenuItem sortOnNoise;
    private JMenuItem sortOnStarShape;
    private JMenuItem sortOnQuality;
    private JMenuItem sortOnRegistrationRms;
    private JMenuItem createAnalyticalGraphItem;
    /**
     * Row indices handed over through setSelectedRows; the array reference is stored as given.
     */
    int[] selectedRows;
    /**
     * Holds the array length, or -1 when no array was given. The actions test for > 0, so both an
     * empty array and null skip their work.
     */
    int selectedRowCount;

    /**
     * Example: passing {2, 5, 7} sets the count to 3, and passing null sets it to -1.
     */
    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
        if (this.selectedRows != null) {
            this.selectedRowCount = this.selectedRows.length;
        } else {
            this.selectedRowCount = -1;
        }
    }

    /**
     * With forSelect, the select, deselect, remove and delete items come first. The sort-direction
     * item and twelve sort items always follow, and the graph item is added last only when
     * canGraph is true. Items appear in the order they are added.
     */
    public ExportSettings(boolean forSelect, boolean canGraph) {
        String menuLabel;
        if (forSelect) {
            selectItem = new JMenuItem("select");
            selectItem.setFont(AstroPixelProcessor.menuFont);
            selectItem.addActionListener(new SelectAction(this));
            this.add(selectItem);
            deselectItem = new JMenuItem("deselect");
            deselectItem.setFont(AstroPixelProcessor.menuFont);
            deselectItem.addActionListener(new DeselectAction(this));
            this.add(deselectItem);
            removeItem = new JMenuItem("remove");
            removeItem.setFont(AstroPixelProcessor.menuFont);
            removeItem.addActionListener(new RemoveAction(this));
            this.add(removeItem);
            deleteItem = new JMenuItem("delete");
            deleteItem.setFont(AstroPixelProcessor.menuFont);
            deleteItem.addActionListener(new DeleteButtonListener(this));
            this.add(deleteItem);
        }
        // The label names the current direction: worst to best by default, best to worst when the
        // reverse box is ticked. Both the label and sortWorstToBest are chosen here, once per
        // menu.
        menuLabel = "sort frames worst to best";
        sortWorstToBest = true;
        if (AstroPixelProcessor.reverseSortBox.isSelected()) {
            menuLabel = "sort frames best to worst";
            sortWorstToBest = false;
        }
        sortItem = new JMenuItem(menuLabel);
        sortItem.setFont(AstroPixelProcessor.menuFont);
        sortItem.addActionListener(new ModeToggleListener(this));
        this.add(sortItem);
        // The first four sort items use the ComboItem listeners. The next eight use dedicated
        // actions, which select sortOptions entries 4 to 11 in the same order as the items are
        // added here.
        sortOnFileName = new JMenuItem("sort on file name");
        sortOnFileName.setFont(AstroPixelProcessor.menuFont);
        sortOnFileName.addActionListener(new ComboItemZeroListener(this));
        this.add(sortOnFileName);
        sortOnIsoGain = new JMenuItem("sort on ISO/gain");
        sortOnIsoGain.setFont(AstroPixelProcessor.menuFont);
        sortOnIsoGain.addActionListener(new ComboItemOneListener(this));
        this.add(sortOnIsoGain);
        sortOnExposure = new JMenuItem("sort on exposure");
        sortOnExposure.setFont(AstroPixelProcessor.menuFont);
        sortOnExposure.addActionListener(new ComboItemTwoListener(this));
        this.add(sortOnExposure);
        sortOnTimeShot = new JMenuItem("sort on time shot");
        sortOnTimeShot.setFont(AstroPixelProcessor.menuFont);
        sortOnTimeShot.addActionListener(new ComboItemThreeListener(this));
        this.add(sortOnTimeShot);
        sortOnStarDensity = new JMenuItem("sort on star density");
        sortOnStarDensity.setFont(AstroPixelProcessor.menuFont);
        sortOnStarDensity.addActionListener(new StarDensitySortAction(this));
        this.add(sortOnStarDensity);
        sortOnBackgroundLuminosity = new JMenuItem("sort on background luminosity");
        sortOnBackgroundLuminosity.setFont(AstroPixelProcessor.menuFont);
        sortOnBackgroundLuminosity.addActionListener(new BackgroundLuminositySortAction(this));
        this.add(sortOnBackgroundLuminosity);
        sortOnDispersion = new JMenuItem("sort on dispersion");
        sortOnDispersion.setFont(AstroPixelProcessor.menuFont);
        sortOnDispersion.addActionListener(new DispersionSortAction(this));
        this.add(sortOnDispersion);
        sortOnSnr = new JMenuItem("sort on Signal to Noise Ratio (SNR)");
        sortOnSnr.setFont(AstroPixelProcessor.menuFont);
        sortOnSnr.addActionListener(new SnrSortAction(this));
        this.add(sortOnSnr);
        sortOnNoise = new JMenuItem("sort on noise");
        sortOnNoise.setFont(AstroPixelProcessor.menuFont);
        sortOnNoise.addActionListener(new NoiseSortAction(this));
        this.add(sortOnNoise);
        sortOnStarShape = new JMenuItem("sort on star shape");
        sortOnStarShape.setFont(AstroPixelProcessor.menuFont);
        sortOnStarShape.addActionListener(new StarShapeSortAction(this));
        this.add(sortOnStarShape);
        sortOnQuality = new JMenuItem("sort on quality");
        sortOnQuality.setFont(AstroPixelProcessor.menuFont);
        sortOnQuality.addActionListener(new QualitySortAction(this));
        this.add(sortOnQuality);
        sortOnRegistrationRms = new JMenuItem("sort on registration RMS");
        sortOnRegistrationRms.setFont(AstroPixelProcessor.menuFont);
        sortOnRegistrationRms.addActionListener(new RegistrationRmsSortAction(this));
        this.add(sortOnRegistrationRms);
        if (canGraph) {
            createAnalyticalGraphItem = new JMenuItem("create analytical graph");
            createAnalyticalGraphItem.setFont(AstroPixelProcessor.menuFont);
            createAnalyticalGraphItem.addActionListener(new AnalyticalChartAction(this));
            this.add(createAnalyticalGraphItem);
        }
    }
}
