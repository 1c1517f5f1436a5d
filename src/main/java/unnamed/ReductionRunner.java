package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Runs one session of the star reducer tool for StarReducerTask: it opens the tool window (parent)
 * on the file or on the image data, and run() returns once the window is closed. After save it
 * returns true with the result in context.resultData, which StarReducerTask writes as
 * {@code <name>-sr}.
 *
 * The settings are kept here by the slider listeners; reduce() starts a StarReducerImageLoader
 * with them. The first loader only loads and shows the image, the later ones analyse the stars
 * (once per threshold K) and reduce them.
 */
class ReductionRunner {

	/**
	 * Star size %, peak intensity % and K used when auto settings is on.
	 */
	static final float AUTO_STAR_SIZE = 50f, AUTO_PEAK_INTENSITY = 80f;
	static final int AUTO_THRESHOLD_K = 3;

	final MainWindow context;
	StarReducerWindow parent;
	private File file;
	private Object[] args;

	boolean autoSettings;
	float starSizePercent = AUTO_STAR_SIZE;
	float peakIntensityPercent = AUTO_PEAK_INTENSITY;
	int thresholdK = AUTO_THRESHOLD_K;
	float correctionRadius = 2.0f;
	float starHaloCorrection = 1.0f;
	JLabel starSizeLabel, peakIntensityLabel, thresholdLabel, correctionRadiusLabel, starHaloLabel;

	private StarReducerImageLoader loader;
	/**
	 * volatile because run() polls them on a thread other than the event thread, while finish()
	 * sets them.
	 */
	private volatile boolean finished, saved;

	/**
	 * Exactly one of file and args is used: the file is loaded, or the image data (the viewer's
	 * current image) is cloned.
	 */
	ReductionRunner(MainWindow context, File file, Object[] args) {
		this.context = context;
		this.file = file;
		this.args = args;
		// StarReducerTask runs the session on its own thread: the window is built on the event thread
		PreviewFilterWorker.onEventThread(() -> {
			starSizeLabel = makeLabel("star size %: " + AstroPixelProcessor.integerFormat.format(starSizePercent));
			peakIntensityLabel = makeLabel("peak intensity %: " + AstroPixelProcessor.integerFormat.format(peakIntensityPercent));
			thresholdLabel = makeLabel("threshold = K*noise K:" + AstroPixelProcessor.integerFormat.format(thresholdK));
			correctionRadiusLabel = makeLabel("correction radius: " + AstroPixelProcessor.decimalFormat.format(correctionRadius));
			starHaloLabel = makeLabel("correct star halo: " + AstroPixelProcessor.decimalFormat.format(starHaloCorrection));
			parent = new StarReducerWindow(this, context);
		});
	}

	/**
	 * Opens the window, loads the image into it and waits until the window is closed. Must not run
	 * on the event dispatch thread.
	 *
	 * @return true when the result was saved, context.resultData then holds it.
	 */
	boolean run() {
		finished = false;
		saved = false;
		// invokeLater runs tasks in order, so the window is shown before RefreshTask runs.
		SwingUtilities.invokeLater(parent::showWindow);
		SwingUtilities.invokeLater(new RefreshTask(this, context));
		// Interrupts are ignored; the loop ends only when finish() sets finished.
		while(!finished) {
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
			}
		}
		return saved;
	}

	/**
	 * Starts a loader with the current settings, unless one is running. Runs on the event dispatch
	 * thread.
	 */
	void reduce() {
		if(finished)
			return;
		// At most one loader runs; a call while one is busy is dropped, not queued.
		if(loader != null && !loader.isDone())
			return;
		// The values are copied for this loader, so slider changes during a run apply to the next
		// reduce(). Auto settings replace the copies, not the fields, so turning auto off brings
		// the slider values back.
		float starSize = starSizePercent;
		float peakIntensity = peakIntensityPercent;
		int k = thresholdK;
		if(autoSettings) {
			starSize = AUTO_STAR_SIZE;
			peakIntensity = AUTO_PEAK_INTENSITY;
			k = AUTO_THRESHOLD_K;
		}
		loader = new StarReducerImageLoader(parent, file, args, true, parent.keepBackgroundBox.isSelected(),
				correctionRadius, starHaloCorrection, starSize, peakIntensity, k);
		loader.addPropertyChangeListener(loader);
		loader.execute();
	}

	/**
	 * Stops a running loader.
	 */
	void cancel() {
		if(loader != null && !loader.isDone())
			loader.cancel(true);
	}

	/**
	 * Ends the session; with save the last result becomes context.resultData.
	 */
	void finish(boolean save) {
		cancel();
		// A save without a result leaves saved false, so run() returns false.
		if(save && parent.reducedImages != null) {
			context.resultData = parent.reducedImages;
			saved = true;
		}
		// Set to null after closing, so a later finish() or reload() does not close it again.
		if(parent.starAnalysis != null) {
			parent.starAnalysis.close();
			parent.starAnalysis = null;
		}
		parent.closeWindow();
		// Set last, so run() returns only once the result and saved are in place.
		finished = true;
	}

	/**
	 * Drops the image and the star analysis of the window, so the next session loads its image
	 * anew.
	 */
	void reload() {
		cancel();
		// The cancelled loader is dropped along with the images it worked on.
		loader = null;
		if(parent.starAnalysis != null) {
			parent.starAnalysis.close();
			parent.starAnalysis = null;
		}
		parent.analysisReady = false;
		parent.viewerImages = null;
		parent.reducedImages = null;
		file = null;
		args = null;
	}

	private static JLabel makeLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.labelFont);
		label.setForeground(new Color(204, 255, 255));
		return label;
	}
}
