package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Typed Void, Void because the worker returns no result and publishes no intermediate chunks. All
 * of its output is written into fields of the panel.
 */
class PreviewHelpLoader extends SwingWorker<Void, Void> {
	/**
	 * Receives every component built here (filterHelper, textPane, closeButton, scrollPane) and is
	 * used as the layout container and action listener, so it must be non-null before execute() is
	 * called.
	 */
	final PreviewPanel window;

	/**
	 * Only stores the panel. No work happens until execute() makes SwingWorker call doInBackground
	 * on its worker thread.
	 */
	PreviewHelpLoader(PreviewPanel window) {
		super();
		this.window = window;
	}

	/**
	 * Runs on the worker thread through doInBackground. The steps are fixed: show the wait dialog,
	 * decode the images, set the HTML, fill the image cache, build and lay out the components,
	 * then close the dialog. An exception at any step skips everything after it, including closing
	 * the dialog, and reaches done() as an ExecutionException.
	 */
	protected Void buildContent() {
		// The dialog is stored in the panel field so that the same reference can be closed and
		// cleared at the end of this method. Its parent is the application's main frame.
		window.filterHelper = new WaitDialog("Loading preview filter instructions with images, please wait...", AstroPixelProcessor.mainFrame);
		
		BufferedImage instruct01 = null;
		// One class loader serves all eleven lookups. Resource names have no leading slash, so
		// each name is resolved from the classpath root.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String instruct01Key = "file://M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg";
		// If the resource is absent, getResourceAsStream returns null, and ImageIO.read then
		// throws IllegalArgumentException, which this catch does not handle. Try-with-resources
		// closes the stream once decoding ends and skips the close for a null resource.
		try (InputStream input = cl.getResourceAsStream("M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg")) {
			// A caught IOException leaves the image null, and the HTML still refers to its key.
			instruct01 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// Image 02 is the right-hand cell of the black-point section, next to image 01 on the
		// left.
		BufferedImage instruct02 = null;
		String instruct02Key = "file://M42-crop-black--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-black--0degCW-0.5x-MNC-NS.jpg")) {
			instruct02 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// Image 03 is the right-hand cell of the DDP strength section. Image 04 is drawn to its
		// left, so the on-page order is 04 then 03.
		BufferedImage instruct03 = null;
		String instruct03Key = "file://M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg")) {
			instruct03 = ImageIO.read(input);
		} catch (IOException e) {
		}

		BufferedImage instruct04 = null;
		String instruct04Key = "file://M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg")) {
			instruct04 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// Image 05 is the left cell of the saturation-threshold section. Image 06 appears twice:
		// on the right there, and on the left of the contrast section.
		BufferedImage instruct05 = null;
		String instruct05Key = "file://M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg")) {
			instruct05 = ImageIO.read(input);
		} catch (IOException e) {
		}

		BufferedImage instruct06 = null;
		String instruct06Key = "file://M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg")) {
			instruct06 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// Image 07 is the right cell of the contrast section and the left cell of the highlights
		// section. Image 08 likewise links the highlights section (right) to the sharpen section
		// (left).
		BufferedImage instruct07 = null;
		String instruct07Key = "file://M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg")) {
			instruct07 = ImageIO.read(input);
		} catch (IOException e) {
		}

		BufferedImage instruct08 = null;
		String instruct08Key = "file://M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg")) {
			instruct08 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// Image 09 is the right cell of the sharpen and star-protect section. It is the last of
		// the paired images.
		BufferedImage instruct09 = null;
		String instruct09Key = "file://M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg";
		try (InputStream input = cl.getResourceAsStream("M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg")) {
			instruct09 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// Image 10 is shown alone in the zoom-buttons section and is sized with x1 and y1 instead
		// of w and h.
		BufferedImage instruct10 = null;
		String instruct10Key = "file://previewZoomButtons.jpg";
		try (InputStream input = cl.getResourceAsStream("previewZoomButtons.jpg")) {
			instruct10 = ImageIO.read(input);
		} catch (IOException e) {
		}
		
		// Image 11 is shown alone after the summary text and is sized with x2 and y2.
		BufferedImage instruct11 = null;
		String instruct11Key = "file://summaryPreview.jpg";
		try (InputStream input = cl.getResourceAsStream("summaryPreview.jpg")) {
			instruct11 = ImageIO.read(input);
		} catch (IOException e) {
		}

		// These values go straight into the width and height attributes of the img tags. Every
		// paired image uses w by h, so all nine pairs are drawn at one size. The x1/y1 and x2/y2
		// pairs apply only to the two single images.
		int w = 541;
		int h = 380;
		int x1 = 1100;
		int y1 = 723;
		int x2 = 1100;
		int y2 = 774;
		
		// The pane is built here and assigned to the panel before any text is set, and the scroll
		// pane later wraps this same instance.
		window.textPane = new JTextPane();
		// The content type must be set before setText, so the string is parsed by the HTML editor
		// kit instead of being shown as raw tags.
		window.textPane.setContentType("text/html");
		window.textPane.setMargin(new Insets(5, 5, 5, 5));
		// The pane is read-only: the help text can be scrolled and selected but not edited.
		window.textPane.setEditable(false);
		window.textPane.setFont(AstroPixelProcessor.bodyFont);
		// These pane-level colours show only where the HTML does not paint. The body and table
		// cells set their own background and font colours.
		window.textPane.setBackground(Color.DARK_GRAY);
		window.textPane.setForeground(new Color(204, 255, 255));

		// The page is a series of sections. Each text section is a one-cell table inside a
		// black-backed table, and each image section is a centered table with one or two img
		// cells. Each src is one of the key strings, so an image used in two sections, such as
		// instruct06Key in both the saturation-threshold and contrast sections, needs only one
		// cache entry.
		window.textPane.setText(
				"<html><body style=\"background-color:404040\">"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "Preview filter slider instructions:"
						+ "<br><br>"
						+ "Why a preview filter?"
						+ "<br><br>"
						+ "Ideally, we want to process linear data and only make the data non-linear in the final stages of data processing. Linear data is the data that is recorded directly by the sensor of your camera without having applied any corrections to the data like a S-curve/log conversion. The purpose of applying such a conversion to the data is to match it to our eyes perception of the signal. A preview filter, enables us to keep working with linear data in a large part of our data processing, while having the possibility of previewing what the data looks like after such a conversion."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "Black (B) slider: adjust black point"
						+ "<br><br>"
						+ "The black point plays a very important role in the stretching of the data. It can be really helpfull to see what kind of signal is in the data. The auto DDP stretch will set this for you to a suitable value, but you can easily fine tune the value using the zoom function of the slider. This setting is applied to the data before the DDP stretch."
						+ "<br><br>"
						+ "Left image: the linear data without any adjustments."
						+ "<br><br>"
						+ "Right image: the linear image with a modified black point. Notice that the image is darker now."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct01Key + "\" "
						+ "alt=\"linear image\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct02Key + "\" "
						+ "alt=\"image with adjusted black point\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "White (W) slider: adjust white point"
						+ "<br><br>"
						+ "For light frames, you should always keep this at the maximum of the slider, otherwise you will compress the dynamic range of the data and most likely increase the amount of burnt out stars. This setting is applied to the data before the DDP stretch and can be usefull when investigating other frame types, like flat, dark and/or bias frames"
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "Gamma (G) slider: adjust gamma correction"
						+ "<br><br>"
						+ "For stretching light frames with DDP, it's best to leave the gamma at 1. This setting is applied to the data before the DDP stretch."
						+ "The setting of 1 (default) will not alter the data. Adjusting the gamma can be usefull when investigating other frame types like flat (especially), dark, and/or bias frames. The reset button will reset the gamma value to 1.0."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP selectbox, DDP = Digital Development Process"
						+ "<br><br>"
						+ "All sliders below this checkbox are DDP sliders. The black, white and gamma sliders are not part of DDP "
						+ "and they are always applied as part of the image preview before the DDP stretch is applied to the data. Usually, "
						+ "only the black point is altered before the DDP stretch, so in that case the DDP sliders are applied to linear data "
						+ "that is only black point corrected to start with."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "auto DDP selectbox"
						+ "<br><br>"
						+ "If you load a new frame by selecting one in the file list window or by using one of the image viewer modes, "
						+ "an auto DDP stretch will be applied on the frame. The auto DPP stretch will adjust the <br><br>- black(B) point,<br>- "
						+ "DDP stretch(ST)<br>- DDP base(BA)<br><br> values. The gamma(G) is set at 1 and the white(W) point is set at the maximum "
						+ "of the data range."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "saturation selectbox, for HSL color saturation"
						+ "<br><br>"
						+ " If you enable saturation, you can adjust the amount of saturation with the"
						+ "< saturation(SAT) slider and you can protect the sky background with the "
						+ "sat. threshold(SAT. TH) slider"
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "Auto DDP modes"
						+ "<br><br>"
						+ "The automatic DDP consists of 3 parameters:"
						+ "<br><br>"
						+ "DDP Strength (ST):"
						+ "<br>"
						+ "-20% BG, targets background at 20% of the dynamic range"
						+ "<br>"
						+ "-15% BG, targets background at 15% of the dynamic range"
						+ "<br>"
						+ "-10% BG, targets background at 10% of the dynamic range"
						+ "<br><br>"
						+ "DDP base (BA): use a base pedestal of 2,5% of the dynamic range or not."
						+ "<br><br>"
						+ "Black Point (B):"
						+ "<br>"
						+ "Together with the DDP strength, this determines the width of the histogram on the left hand side of the histogram peak"
						+ "<br>"
						+ "-3 sigma, gives a wider histogram and stronger stretch."
						+ "<br>"
						+ "-5 sigma, gives a narrower histogram and weaker stretch."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP Strength (ST): adjust DDP stretch"
						+ "<br><br>"
						+ "The lower the value, the stronger the stretch. The auto DPP stretch will set this to a suitable value, but you can easily finetune this with the zoom function of the slider. "
						+ "<br><br>"
						+ "Left image: the linear data stretched with DDP but without the black point corrected."
						+ "<br><br>"
						+ "Right image: the linear data stretched with DDP with the black point corrected using one of the auto DPP settings. Notice that we now have a good impression of the signal in the data, so the black point plays a vital role in stretching the data. Both images had the same ST & BA values applied for the DPP Strength and Base."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct04Key + "\" "
						+ "alt=\"linear image\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct03Key + "\" "
						+ "alt=\"image with adjusted black point\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP Base (BA): adjust DDP base level"
						+ "<br><br>"
						+ "Setting a base level will help in showing faint signals. The downside, however, is a slight loss of contrast. Normal values are 1-5% of the data range. So for a data range of 65535 (16bits), 2,5% would be 1638."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP Saturation (SAT): adjust DDP saturation"
						+ "<br><br>"
						+ "This is a saturation percentage. Normal values are in the range of 10-30% depending on the initial colour saturation of the data. Star cores that already have very high saturation are protected automatically. Only applicable to colour data and if the saturation checkbox is enabled."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP Saturation Threshold (SAT.TH): adjust DDP saturation background protection threshold"
						+ "<br><br>"
						+ "This is a percentage of the data range. If your background (peak of the histogram) is at 15% of the histogram, you will protect the background by setting this value a bit higher than 15%, for instance at 20%. This slider is very usefull to apply saturation to nebula, galaxies and stars, while preventing the injection of unwanted chromatic noise into the background. Only applicable to colour data and if the saturation checkbox is enabled."
						+ "<br><br>"
						+ "Left image: the linear data stretched with auto DDP and saturation SAT at 20% and the threshold SAT.TH at 0%"
						+ "<br><br>"
						+ "Right image: the linear data stretched with auto DDP and saturation SAT at 20% and the threshold SAT.TH at 25%, notice that the main object and the brights stars have the same color saturation, but that the background is more neutral by having prevented the injection of saturation in the low light areas of the image."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct05Key + "\" "
						+ "alt=\"linear image\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct06Key + "\" "
						+ "alt=\"image with adjusted black point\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP Contrast (CON): adjust DDP contrast"
						+ "<br><br>"
						+ "This enhances contrast, with protection for the lowlights and highlights in the frame"
						+ "<br><br>"
						+ "Normal values are around 10-25% of the data range. If you apply contrast, try to use the highlights HL slider as well to protect the highlights and reduce the star sizes. Usually you will need to adjust the black point as well, with increased contrast, the black point should be lowered to have the same background values."
						+ "<br><br>"
						+ "Left image: linear image with auto DPP and saturation with background protection."
						+ "<br><br>"
						+ "Right image, same image with increased contrast. Notice that illumination differences stand out more, but also that the core of M42 is more saturated and that the bright stars are bigger."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct06Key + "\" "
						+ "alt=\"linear image\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct07Key + "\" "
						+ "alt=\"image with adjusted black point\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP HighLights (HL): protect DDP HighLights"
						+ "<br><br>"
						+ "Setting a value higher than 0 will reduce the strength of the stretch in the highlights. The effects are that star cores and very bright nebula are less saturated and that bright stars are reduced significantly in size. Normal values are between 0 - 50. Higher values can be needed in case of very low ST values, meaning very strong stretches."
						+ "<br><br>"
						+ "Left image: linear image with auto DPP, saturation with background protection and increased contrast."
						+ "<br><br>"
						+ "Right image: same image but with a HL setting of 30. Notice that the core of M42 is much less saturated and that the bright stars are less saturated and significantly smaller in size."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct07Key + "\" "
						+ "alt=\"linear image\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct08Key + "\" "
						+ "alt=\"image with adjusted black point\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP sharpen (SHARP): increase DPP sharpness with edge emphasis"
						+ "<br><br>"
						+ "The DDP sharpen algorithm is similar to unsharp masking using a gaussian blurred layer of the data. The value of the slider corresponds to the Full Width at Half Maximum (FWHM) radius in pixels of the gaussian convolution kernel that is used to blur the data. A good setting normally corresponds to the FWHM value of your stars, so in most cases, a value between 2-5 is fine. Use this slider in combination with the DDP PROTECT slider to prevent artefacts around the stars while sharpening."
						+ "</font></td></tr></table>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "DDP star protect (PROTECT): adjust DDP sharpen star protection"
						+ "<br><br>"
						+ "Normal values to protect stars with Full Width at Half Maximum (FWHM) values of 2-5 pixels are 2-5%, with higher percentages, you'll start to see artefacts around the stars. The star protection is very usefull to efficiently sharpen nebula and galaxy details, while preventing artefacts around the stars from increased sharpening."
						+ "<br><br>"
						+ "Left image: linear image with auto DPP, saturation with background protection, increased contrast and highlight protection."
						+ "<br><br>"
						+ "Right image: same image with 10 pixels sharpening (SHARP) and 3% star protection (PROTECT)."
						+ "Notice that stars don't have sharpening atrefacts while the nebula have increased sharpness and more visual details."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct08Key + "\" "
						+ "alt=\"linear image\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct09Key + "\" "
						+ "alt=\"image with adjusted black point\" width=\"" + w + "\" height=\"" + h + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "Zoom in/out buttons"
						+ "<br><br>"
						+ "5 sliders, (B, W, ST, BA & CON) act on the whole data range. To be able to adjust the sliders with high precision you can zoom-in (or zoom-out) on the data range. For 8 bits data this is probably not needed, but for 16bits data it becomes usefull, since we have 65536 values from 0 to 65535. In the case of 32bits Float data, it becomes a must to be able to do this. Using the zoom-in function enables you to adjust the sliders position with a precision of 1/1,000,000. Each zoom step, zooms-in/out with a a factor of 2^4 = 16 and there are 4 steps at the most. Zooming stops if the visible range of the slider is 16 steps. So this means for 32 bits data, that you can zoom in 4 times with a factor of 16 (16^4 = 65536), that's a factor of 65536. This enables you to adjust the sliders with high precision in case of 32bits data like light frame integrations/stacks."
						+ "<br><br>"
						+ "The zoombuttons are the buttons to the left and right side of the 5 sliders and will have numbers of 1 to 4. By default the zooming is at step 2. So that's zoomed in with a factor of 16. If you click on the right side button, you will zoom-in. Clickin on the left side button will zoom-out."
						+ "If you click on the number 1, you will be totally zoomed-out. If you click on 4, you will be zoomed-in as far as you can."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct10Key + "\" "
						+ "alt=\"linear image\" width=\"" + x1 + "\" height=\"" + y1 + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr><td bgcolor=\"#404040\">"
						+ "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
						+ "Image credits: data is courtesy of Alex Sample, shot with a Nikon D810a and a William Optics Star 71 APO, 4,5 hours of total exposure time. All images shown in these instructions are either the linear data or a stretch of that linear data. So all images are created from one single linear integration frame, shown differently, using the preview filter."
						+ "<br><br>"
						+ "From the linear integration frame we can clearly see that the core of M42, The Orion Nebula, is overexposed in this data. This can't be corrected by the preview filter. A solution to this would be to add shorter exposures to the integration."
						+ "<br><br>"
						+ "Summary, from top left to bottom right:"
						+ " linear data,"
						+ " black point adjusted,"
						+ " DDP stretch without black point adjusted,"
						+ " DDP stretch with black point adjusted,"
						+ " same with saturation without background protection,"
						+ " same with background protection,"
						+ " same with added contrast,"
						+ " same with highlight protection,"
						+ " same with sharpening with star protection."
						+ "</font></td></tr></table>"

						+ "<center><table style=\"background-color:#404040\" cellpadding=\"20\">"
						+ "<tr>"
						+ "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\"" + instruct11Key + "\" "
						+ "alt=\"linear image\" width=\"" + x2 + "\" height=\"" + y2 + "\" style=\"display: block;\" /></td>"
						+ "</td></tr></table></center>"

						+ "</body></html>");

		// the HTML view resolves the file:// image sources from this cache
		Dictionary<URL, Image> cache = new Hashtable<URL, Image>();
		// The dictionary is attached before it is filled. The document keeps a reference to this
		// same object, so entries added afterwards are visible through the property.
		window.textPane.getDocument().putProperty("imageCache", cache);

		// A MalformedURLException from any constructor ends the block, and the puts after it are
		// skipped. Hashtable also rejects null values, so an image left null by a caught
		// IOException makes put throw NullPointerException, which is not caught here.
		try {
			// Keys are java.net.URL objects built from the same strings used as img src. Lookups
			// go by URL equality, so the src text and the key text must stay identical.
			cache.put(new URL(instruct01Key), instruct01);
			cache.put(new URL(instruct02Key), instruct02);
			// Insertion order has no effect: every key is distinct, so putting 04 before 03
			// changes nothing.
			cache.put(new URL(instruct04Key), instruct04);
			cache.put(new URL(instruct03Key), instruct03);
			cache.put(new URL(instruct05Key), instruct05);
			cache.put(new URL(instruct06Key), instruct06);
			cache.put(new URL(instruct07Key), instruct07);
			cache.put(new URL(instruct08Key), instruct08);
			cache.put(new URL(instruct09Key), instruct09);
			cache.put(new URL(instruct10Key), instruct10);
			cache.put(new URL(instruct11Key), instruct11);
		} catch (MalformedURLException e) {

		}

		Object var = null;

		// The button and its listener are created here, but the button is added to the panel only
		// in the layout block below.
		window.closeButton = new JButton("close");
		// The action command lets the listener tell this event apart by the string "close" rather
		// than by comparing the source object.
		window.closeButton.setActionCommand("close");
		// The button uses the same shared body font as the text pane.
		window.closeButton.setFont(AstroPixelProcessor.bodyFont);

		// Both scroll bars appear only when the HTML content is larger than the viewport. The wide
		// single images can make the horizontal bar appear.
		window.scrollPane = new JScrollPane();
		window.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		window.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Each scroll-wheel notch or arrow click moves the view 16 pixels. The default unit for a
		// text pane is much smaller, which makes a long page slow to scroll.
		window.scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		window.scrollPane.setBackground(Color.DARK_GRAY);

		// The text pane becomes the only child of the viewport, so the scroll pane has to exist
		// before this call and the pane must not be added to the panel on its own.
		window.scrollPane.setViewportView(window.textPane);
		{
			// The close button reports to window, which
			// must already exist when this worker runs. That same object is given a GridBagLayout
			// and a dark background here.
			window.closeButton.addActionListener(window);
			// Setting the layout replaces any layout the panel already has. The constraints below
			// only take effect with this GridBagLayout in place.
			window.setLayout(new java.awt.GridBagLayout());
			window.setBackground(Color.DARK_GRAY);

			java.awt.GridBagConstraints gridBagConstraints;
			gridBagConstraints = new java.awt.GridBagConstraints();
			// The scroll pane occupies cell (0,0). Its weights of 1.0 in both directions give it
			// all extra width and height when the panel is resized.
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			// With fill BOTH, the scroll pane stretches to its whole cell instead of keeping its
			// preferred size.
			gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
			window.add(window.scrollPane, gridBagConstraints);

			String closeButton = null;

			// A fresh constraints object is created, so no weights carry over from the first cell.
			// The button row therefore keeps its preferred height.
			gridBagConstraints = new java.awt.GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridwidth = 1;
			// The button shares column 0 with the scroll pane, and fill BOTH stretches it to the
			// full column width. The button thus spans the panel under the text.
			gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
			window.add(window.closeButton, gridBagConstraints);
		}

		String buttonPanel = null;

		// This line is reached only if every earlier step completed. The field is cleared after
		// closing, so the panel no longer holds a closed dialog.
		window.filterHelper.close();
		window.filterHelper = null;
		// SwingWorker<Void, ...> can only return null; the result exists so that get() can rethrow
		// failures.
		return null;
	}

	/**
	 * SwingWorker calls this on the event dispatch thread after doInBackground returns, throws or
	 * is cancelled.
	 */
	@Override
	public void done() {
		// get() returns immediately here because the work has already finished. It is called only
		// so that a failure in buildContent is rethrown as ExecutionException.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			// The ExecutionException wraps the exception thrown inside buildContent. The string
			// passed with it labels the source of the error. InterruptedException and
			// CancellationException are not reported.
			WorkerErrorDialog.showWorkerError(e, new String("PreviewFilterHelpWindow"));
		} catch (CancellationException e) {
		}
		// This sits outside the try, so ShowPreviewTask is queued on every path, including failure
		// and cancellation. Even though done() already runs on the event dispatch thread,
		// invokeLater makes the task run only after the current event has been processed.
		SwingUtilities.invokeLater(new ShowPreviewTask(this));
	}

	@Override
	protected Void doInBackground() {
		// All work is delegated, so buildContent runs on the worker thread and any exception it
		// throws is stored by SwingWorker for get() to rethrow.
		return this.buildContent();
	}
}
